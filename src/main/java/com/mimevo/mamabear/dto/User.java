/*
 * Holds one child's profile as mutable fields with plain accessors; no value is checked or copied.
 */
package com.mimevo.mamabear.dto;

/**
 * One child's profile as the app keeps it (cubArray entries and the edit screens). dob is never
 * null; it is "" until set.
 */
public class User {
    private int userId;
    private String name;
    private String phone;
    private String email;
    private String color;
    /**
     * Starts as the empty string, so reading dob before any setDob call gives "" and not null.
     */
    private String dob = "";
    private String password;
    private String avatar;

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getDob() { return dob; }
    public void setDob(String dob) { this.dob = dob; }
    /**
     * password and avatar have setters but no getters in this class.
     */
    public void setPassword(String password) { this.password = password; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
}
