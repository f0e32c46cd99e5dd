/*
 * Four frame sizes, each tagged with a frameType number; next() steps NONE to SMALL to MEDIUM to
 * LARGE, and LARGE, whose 3 matches no case, wraps back to the default NONE.
 */
package com.renvozo.puzzle.core;

public enum PuzzleFrame {
    NONE(0), SMALL(1), MEDIUM(2), LARGE(3);

    int frameType = 0;

    PuzzleFrame(int frameType) {
        this.frameType = frameType;
    }

    public PuzzleFrame next() {
        PuzzleFrame puzzleFrame = PuzzleFrame.NONE;

        switch (frameType) {
            case 0:
                puzzleFrame = PuzzleFrame.SMALL;
                break;
            case 1:
                puzzleFrame = PuzzleFrame.MEDIUM;
                break;
            case 2:
                puzzleFrame = PuzzleFrame.LARGE;
                break;
        }

        return puzzleFrame;
    }
}
