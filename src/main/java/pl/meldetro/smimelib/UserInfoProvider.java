/*
 * Holds the name-and-surname value type used for user details; NameAndSurname is serializable with
 * a fixed serialVersionUID and compares its fields null-safely.
 */
package pl.meldetro.smimelib;

import android.text.TextUtils;

import java.io.Serializable;

public abstract class UserInfoProvider {

    /**
     * Struct for name and surname.
     */
    public static class NameAndSurname implements Serializable {

        private static final long serialVersionUID = 2387625609060806461L;

        public NameAndSurname() {
            this.name = null;
            this.surname = null;
        }

        public NameAndSurname(String name, String surname) {
            this.name = name;
            this.surname = surname;
        }

        public String name;
        public String surname;

        @Override
        public String toString() {
            // A missing part becomes empty text, so two nulls give a single space.
            return (name == null ? "" : name) + " " + (surname == null ? "" : surname);
        }

        public boolean isEqualTo(NameAndSurname ns) {
            // TextUtils.equals treats two nulls as equal; ns itself must not be null.
            return TextUtils.equals(name, ns.name) &&
                    TextUtils.equals(surname, ns.surname);
        }

        public boolean isEmpty() {
            return TextUtils.isEmpty(name) && TextUtils.isEmpty(surname);
        }
    }
}
