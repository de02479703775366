/*
 * Keeps two integer positions, Begin and End, both starting at zero; callers move either one
 * forward by one or by x, or both together.
 */
package com.gartenex.kryptos.file;

public class BeginEndControl {

	private int Begin = 0;

	public int getBegin() {
		return Begin;
	}

	public int getEnd() {
		return End;
	}

	private int End = 0;

	public void IncreaseAll() {
		Begin++;
		End++;
	}

	public void IncreaseBegin() {
		Begin++;
	}

    public void IncreaseBegin(int x) {
        Begin = Begin + x;
    }

    public void IncreaseEnd() {
        End++;
    }

    public void IncreaseEnd(int x) {
        End = End + x;
    }

}
