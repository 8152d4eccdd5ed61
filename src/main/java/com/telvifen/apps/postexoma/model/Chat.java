/*
 * Read-only chat message holding its text, its creation timestamp string and the sender's id; it
 * has getters only.
 */
package com.telvifen.apps.postexoma.model;

/**
 * user_id 0 marks a message from the admin.
 */
public class Chat {
    private String created_at;
    private String content;
    private int user_id;

    public String getCreated_at() {
        return created_at;
    }

    public String getContent() {
        return content;
    }

    public int getUser_id() {
        return user_id;
    }
}
