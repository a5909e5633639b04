package rpg.extend.script;

/**
 * One script of a scene's actor or event: the command lines of a "script" ... "end" block in the
 * scene file. Leading "when" lines are its condition; "if" / "else" / "endif" mark its branches.
 */
public class Script {

    String[] lines;

    public Script(String[] lines) {
        this.lines = lines;
    }

    /**
     * Index of the first command when every leading "when" line holds, otherwise -1, so an actor
     * with several scripts runs the first one that applies.
     */
    int start(ScriptRunner runner) {
        int i = 0;
        while (i < lines.length && lines[i].startsWith("when ")) {
            if (!runner.holds(lines[i].substring(5))) {
                return -1;
            }
            i++;
        }
        return i;
    }

    /**
     * Index after the "endif" that closes the block open at from, or after its "else" when toElse
     * is set; blocks nested inside are passed over.
     */
    int skip(int from, boolean toElse) {
        int depth = 0;
        for (int i = from; i < lines.length; i++) {
            if (lines[i].startsWith("if ")) {
                depth++;
            } else if (lines[i].equals("endif")) {
                if (depth == 0) {
                    return i + 1;
                }
                depth--;
            } else if (toElse && depth == 0 && lines[i].equals("else")) {
                return i + 1;
            }
        }
        return lines.length;
    }
}
