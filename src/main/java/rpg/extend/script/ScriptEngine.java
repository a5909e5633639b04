package rpg.extend.script;

/**
 * The one script engine: runs one script at a time, a command per update, through the runner of
 * the scene that started it. Running lasts until the script ends or is reset; busy is running
 * except while the battle the script started is fought.
 */
public class ScriptEngine {

    private static ScriptEngine instance;

    private Script script;

    private int line;

    private ScriptRunner runner;

    /** Set by a "battle" command; resume clears it when the battle is over. */
    boolean held;

    public static ScriptEngine getInstance() {
        if (instance == null) {
            instance = new ScriptEngine();
        }
        return instance;
    }

    /**
     * Starts the first of the scripts whose condition holds. Returns false while another script
     * runs or when none applies.
     */
    public boolean run(Script[] scripts, ScriptRunner runner) {
        if (script != null) {
            return false;
        }
        for (int i = 0; i < scripts.length; i++) {
            int first = scripts[i].start(runner);
            if (first >= 0) {
                script = scripts[i];
                line = first;
                this.runner = runner;
                runner.onStart();
                return true;
            }
        }
        return false;
    }

    /**
     * One step: waits while the runner is busy, otherwise takes the next line. The script ends on
     * the step after its last command, or after a command that finished the runner.
     */
    public void update() {
        if (script == null || held) {
            return;
        }
        runner.onTick(1);
        if (runner.isBusy()) {
            return;
        }
        if (runner.isFinished() || line >= script.lines.length) {
            // The key that closed the last dialog must not start the script again.
            runner.clearInput();
            reset();
            return;
        }
        String command = script.lines[line++];
        if (command.startsWith("if ")) {
            if (!runner.holds(command.substring(3))) {
                line = script.skip(line, true);
            }
        } else if (command.equals("else")) {
            line = script.skip(line, false);
        } else if (!command.equals("endif")) {
            runner.onCommand(command);
        }
    }

    /**
     * Goes on after a battle, with the runner of the scene the battle returned to.
     */
    public void resume(ScriptRunner runner) {
        if (script != null) {
            this.runner = runner;
        }
        held = false;
    }

    public boolean isRunning() {
        return script != null;
    }

    public boolean isBusy() {
        return script != null && !held;
    }

    /**
     * Drops the script, e.g. when the battle it started is lost.
     */
    public void reset() {
        script = null;
        runner = null;
        held = false;
    }
}
