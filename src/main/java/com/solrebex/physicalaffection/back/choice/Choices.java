/*
 * Builds an ordered list of key and text pairs from a JSON array of two-element arrays, and lets
 * that list cross process boundaries as a Parcelable. The parcel layout is a count followed by the
 * key and then the text of each pair. The private parcel constructor, reached through CREATOR,
 * reads it back in that same order.
 */
package com.solrebex.physicalaffection.back.choice;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of choices, read from the server's [key, readable] pairs and handed to the
 * questionnaire's fragments inside intents and bundles.
 */
public class Choices implements Parcelable, Iterable<ChoiceTuple> {
    private final List<ChoiceTuple> choices = new ArrayList<>();

    /**
     * Each element must be an array with the key at index 0 and the text at index 1. An element
     * that is not an array throws JSONException, and entries after index 1 are ignored. An empty
     * array gives an empty list.
     */
    public Choices(JSONArray pairs) throws JSONException {
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.getJSONArray(i);
            choices.add(new ChoiceTuple(pair.getString(0), pair.getString(1)));
        }
    }

    /**
     * Must mirror writeToParcel exactly: the count first, then two strings per pair. Java
     * evaluates the two readString calls left to right, so the first string read becomes the key.
     */
    private Choices(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            choices.add(new ChoiceTuple(in.readString(), in.readString()));
        }
    }

    /**
     * Throws IndexOutOfBoundsException for any index outside 0 to size minus 1.
     */
    public ChoiceTuple get(int index) {
        return choices.get(index);
    }

    @Override
    public Iterator<ChoiceTuple> iterator() {
        return choices.iterator();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(choices.size());
        for (ChoiceTuple choice : choices) {
            dest.writeString(choice.getKey());
            dest.writeString(choice.getReadable());
        }
    }

    public static final Creator<Choices> CREATOR = new Creator<Choices>() {
        @Override
        public Choices createFromParcel(Parcel in) {
            return new Choices(in);
        }

        @Override
        public Choices[] newArray(int size) {
            return new Choices[size];
        }
    };
}
