package cn.allenex.naptime.thirdparty;

import cn.allenex.naptime.model.User;

import com.growingio.android.sdk.collection.GrowingIO;

/**
 * Hands the signed-in user's attributes to GrowingIO as custom user variables.
 */
public class GrowingIOManager {

    /**
     * After sign-in or registration: user id, gender and birth. Nothing for a null user.
     */
    public static void uploadCS(User user) {
        if (user == null) {
            return;
        }
        GrowingIO growingIO = GrowingIO.getInstance();
        growingIO.setCS1("user_id", String.valueOf(user.getUserID()));
        growingIO.setCS2("gender", user.getGender());
        if (user.getBirth() != null) {
            growingIO.setCS3("birth", user.getBirthFormat());
        }
    }

    /**
     * When the headband connects: the same variables, and the user marked as a headband user.
     */
    public static void uploadCSAPI(User user) {
        if (user == null) {
            return;
        }
        uploadCS(user);
        GrowingIO.getInstance().setCS4("headband", "connected");
    }
}
