// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.api;

/**
 * A signed-in user: an id and a grade (1 is the lite grade).
 */
public class GreeUser {

    private final String mId;
    private final int mGrade;

    public GreeUser(String id, int grade) {
        mId = id;
        mGrade = grade;
    }

    public String getId() {
        return mId;
    }

    public int getUserGrade() {
        return mGrade;
    }
}
