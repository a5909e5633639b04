/*
 * Fixed-capacity int stack; top is -1 when empty, and push and pop move it by one.
 */
package rpg.extend.game;

class IntStack {
	private int[] values;
	private int top;

	public IntStack(int size) {
		values = new int[size];
		clear();
	}

	public final int pop() {
		return values[top--];
	}

	public final void push(int val) {
		values[++top] = val;
	}

	public final void clear() {
		top = -1;
	}
}
