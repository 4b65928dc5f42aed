// Stand-in for the QuickBlox SDK: com.quickblox.users.model.QBUser, a user of the calling server.
package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;

import org.json.JSONObject;

import java.io.Serializable;

public class QBUser implements Serializable {

    private Integer id;
    private String login;
    private String password;
    private String fullName;
    private StringifyArrayList<String> tags;

    public QBUser() {
    }

    /** A user as the stand-in server answers it: {id, login, full_name, tags}. */
    public QBUser(JSONObject json) throws Exception {
        id = Integer.valueOf(json.getString("id"));
        login = json.getString("login");
        fullName = json.getString("full_name");
        tags = new StringifyArrayList<>();
        // Empty pieces are dropped, so "a,,b" gives [a, b]; the password stays null, and
        // QuickBlox's own QBUser has no JSON constructor.
        for (String tag : json.getString("tags").split(","))
            if (!tag.isEmpty())
                tags.add(tag);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public StringifyArrayList<String> getTags() {
        return tags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        this.tags = tags;
    }
}
