package com.solrebex.physicalaffection.front.interaction;

import com.solrebex.physicalaffection.back.choice.ChoiceTuple;

/**
 * Small wrapper class that is used by the arrayadapter to hold data.
 */
public class ChoiceLevelTuple {
    public ChoiceTuple tuple;
    public int level;

    public ChoiceLevelTuple(ChoiceTuple tuple) {
        this.tuple = tuple;
        this.level = 4;
    }

    public ChoiceLevelTuple(ChoiceTuple tuple, int level) {
        this.tuple = tuple;
        this.level = level;
    }
}
