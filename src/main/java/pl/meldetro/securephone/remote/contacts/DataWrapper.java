/*
 * Holds a name with aliases and a department, and renders them as one display string.
 */
package pl.meldetro.securephone.remote.contacts;

import java.util.List;

public class DataWrapper {
    public String name;
    public List<String> aliases;
    public String department;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(name);
        // only show details (aliases and department) if available
        if ((!aliases.isEmpty()) || (!department.isEmpty())) {
            builder.append(" (");
            if (!aliases.isEmpty()) {
                for (String alias : aliases) {
                    builder.append(alias + " ");
                }
            }
            if (!department.isEmpty()) {
                if (!aliases.isEmpty()) {
                    builder.append(", ");
                }
                builder.append(department);
            }
            builder.append(")");
        }
        return builder.toString();
    }
}
