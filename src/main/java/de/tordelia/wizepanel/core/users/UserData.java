package de.tordelia.wizepanel.core.users;

/**
 * Settings of one user, keyed by its name in UserManager. Internal users are bound to the groups
 * in assignedGroup; ADMIN users see everything.
 */
public class UserData {
    public enum UserRole {
        ADMIN(false),
        INTERNAL(true);

        public final boolean internal;

        UserRole(boolean internal) {
            this.internal = internal;
        }
    }

    public final String name;
    public final String password;
    public final UserRole role;
    public final String assignedGroup;
    public final String mainGroup;
    public final String id;

    public UserData(String name, String password, UserRole role, String assignedGroup, String mainGroup, String id) {
        this.name = name;
        this.password = password;
        this.role = role;
        this.assignedGroup = assignedGroup;
        this.mainGroup = mainGroup;
        this.id = id;
    }
}
