/*
 * Keeps one stored User through an ORMLite DAO. create deletes the existing rows before inserting,
 * and getUser returns the first row of queryForAll. updateUser merges the supplied fields into
 * that stored user and writes it back through the private update. SQLExceptions are printed and
 * swallowed.
 */
package cn.allenex.naptime.persistence;

import android.content.Context;

import cn.allenex.naptime.model.User;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * 有关用户的数据库操作类.
 */
public class UserDao {

    private Context context;
    private DataBaseHelper mHelper = null;
    private Dao<User, Integer> mUserDaoOp = null;

    public UserDao(Context context) {
        this.context = context;
        try {
            mHelper = DataBaseHelper.getHelper(context);
            mUserDaoOp = mHelper.getDao(User.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下面的插入操作，满足数据库中只能保存最后一个用户的数据.
     */
    public void create(User user) {
        try {
            // When a user exists, delete removes all rows, so the insert leaves only the new user
            // unless that delete failed.
            User oldUser = getUser();
            if (oldUser != null) {
                delete();
            }
            mUserDaoOp.create(user);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void update(User user) {
        try {
            mUserDaoOp.update(user);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 这里应该保存最新的非空值.
     */
    public void updateUser(User user) {
        User u = getUser();
        // Nothing happens when no user is stored yet, so create must run before this method has
        // any effect.
        if (u != null && user != null) {
            u.setGender(user.getGender() == null ? u.getGender() : user.getGender());
            u.setBirth(user.getBirth() == null ? u.getBirth() : user.getBirth());
            u.setName(user.getName() == null ? u.getName() : user.getName());
            // A value of 0 counts as "not supplied" for height and weight. Example: an incoming
            // height of 0 over a stored 170 keeps 170, so neither field can be set to 0 here.
            u.setHeight(user.getHeight() == 0 ? u.getHeight() : user.getHeight());
            u.setWeight(0 == user.getWeight() ? u.getWeight() : user.getWeight());
            u.setToken(user.getToken() == null ? u.getToken() : user.getToken());
            u.setRefreshToken(user.getRefreshToken() == null ? u.getRefreshToken() : user.getRefreshToken());
            u.setSubscribeEmail(user.getSubscribeEmail() == null ? u.getSubscribeEmail() : user.getSubscribeEmail());

            // An incoming false keeps the stored value, so this merge can only turn the
            // verification flags from false to true.
            u.setPhoneVerified(user.isPhoneVerified() == false ? u.isPhoneVerified() : user.isPhoneVerified());
            u.setEmailVerified(user.isEmailVerified() == false ? u.isEmailVerified() : user.isEmailVerified());
            // ORMLite's update finds the row by the id field of u, the object loaded by getUser,
            // so the merged values land on the stored row.
            update(u);
        }
    }

    public List<User> getUserByUserId(long id) {
        List<User> users = null;
        try {
            // The result is null after an SQLException and an empty list when no row has that
            // user_id.
            users = mUserDaoOp.queryBuilder().where().eq("user_id", id).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return users;
    }

    public User getUser() {
        try {
            List<User> userList = mUserDaoOp.queryForAll();
            // When several rows exist, only the first returned by queryForAll is used.
            if (!userList.isEmpty()) {
                return userList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void delete() {
        try {
            // Loads all rows and deletes that collection, which empties the table.
            mUserDaoOp.delete(mUserDaoOp.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
