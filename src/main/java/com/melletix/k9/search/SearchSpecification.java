/*
 * Defines a search's vocabulary: the Attribute and Searchfield enums, and SearchCondition, a
 * mutable field, attribute and value triple that ConditionsTreeNode holds in its leaves.
 * SearchCondition parcels as two enum ordinals and a string, which its private Parcel constructor
 * reads back in the same order.
 */
package com.melletix.k9.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search over messages: which fields are tested, how, and against what value.
 */
public interface SearchSpecification extends Parcelable {

    /** How a field is compared with the value. */
    enum Attribute {
        /**
         * Ordinals are parceled, so constants must keep their order; appending new ones at the end
         * is what keeps old parcels readable.
         */
        CONTAINS, NOT_CONTAINS, EQUALS, BEFORE, AFTER, NOT_EQUALS, STARTSWITH, NOT_STARTSWITH, ENDSWITH, NOT_ENDSWITH
    }

    /** The message fields a search can test. */
    enum Searchfield {
        /**
         * Same ordinal rule as Attribute: the position of each field is what goes into the parcel.
         */
        SUBJECT, DATE, SENDER, TO, CC, BCC, FOLDER, FLAGGED, READ, MESSAGE_CONTENTS, SEARCHABLE
    }

    /** One test: a field compared with a value. */
    class SearchCondition implements Parcelable {
        public Searchfield field;
        public Attribute attribute;
        /**
         * Parcel's writeString and readString carry a null value through unchanged.
         */
        public String value;

        public SearchCondition(Searchfield field, Attribute attribute, String value) {
            this.field = field;
            this.attribute = attribute;
            this.value = value;
        }

        private SearchCondition(Parcel in) {
            // Reads field ordinal, attribute ordinal, then value, mirroring writeToParcel.
            field = Searchfield.values()[in.readInt()];
            attribute = Attribute.values()[in.readInt()];
            value = in.readString();
        }

        @Override
        public SearchCondition clone() {
            // Builds a new condition sharing the same enum constants and string, which are
            // immutable, so the copy can be changed without touching the original.
            return new SearchCondition(field, attribute, value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(field.ordinal());
            dest.writeInt(attribute.ordinal());
            dest.writeString(value);
        }

        public static final Parcelable.Creator<SearchCondition> CREATOR = new Parcelable.Creator<SearchCondition>() {
            @Override
            public SearchCondition createFromParcel(Parcel in) {
                return new SearchCondition(in);
            }

            @Override
            public SearchCondition[] newArray(int size) {
                return new SearchCondition[size];
            }
        };
    }
}
