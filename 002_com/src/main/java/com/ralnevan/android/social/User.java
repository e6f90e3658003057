/*
 * Models a user profile of fourteen fields and converts it to and from JSON, with the Field enum
 * supplying every JSON key so the reader and the writers agree. setFromJson, also reached through
 * createFromJson, overwrites each field with an opt lookup and passes the id through stripUserId
 * first. toJson writes all fourteen keys back. toJsonForUnity writes the same keys except grade.
 * fieldsToJsonArray turns a chosen set of Field constants into a JSON array of their keys.
 */
package com.ralnevan.android.social;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    
    /**
     * Each constant's key is the exact JSON property name, so changing one changes what
     * setFromJson reads, what both writers emit and what fieldsToJsonArray lists.
     */
    public enum Field {
        ID("id"),
        DISPLAY_NAME("displayName"),
        NICKNAME("nickname"),
        ABOUT_ME("aboutMe"),
        AGE("age"),
        BIRTHDAY("birthday"),
        GENDER("gender"),
        GRADE("grade"),
        HAS_APP("hasApp"),
        THUMBNAIL_URL("thumbnailUrl"),
        JOB_TYPE("jobType"),
        BLOOD_TYPE("bloodType"),
        IS_VERIFIED("isVerified"),
        IS_FAMOUS("isFamous");
        
        private String key;
        
        private Field(String value) {
            this.key = value;
        }
        
        public final String getKey() {
            return key;
        }
    }
    
    /**
     * Keys come out in the order given and duplicates are kept, so {ID, AGE, ID} gives
     * ["id","age","id"]. An empty array gives an empty JSON array, and a null array is rejected
     * with IllegalArgumentException before any element is read.
     */
    public static JSONArray fieldsToJsonArray(Field[] fields) {
        JSONArray jsonArray = new JSONArray();
        if (fields == null) {
            throw new IllegalArgumentException("The fields argument for User.fieldsToJsonArray() is null.");
        }
        
        for (Field field : fields) {
            jsonArray.put(field.getKey());
        }
        return jsonArray;
    }
    
    /**
     * When loaded through setFromJson this holds the id after stripUserId, so it can be shorter
     * than the id in the source JSON; setId stores whatever it is given.
     */
    private String id = "";
    /**
     * user's display name
     */
    private String displayName = "";
    /**
     * user's nick name
     */
    private String nickname = "";
    /**
     * user profile text
     */
    private String aboutMe = "";
    /**
     * current age
     */
    private int age = 0;
    /**
     * date of birth
     */
    private String birthday = "";
    /**
     * gender
     */
    private String gender = "";
    /**
     * grade
     */
    private int grade = 0;
    /**
     * has the game installed (boolean value)
     */
    private boolean hasApp = false;
    /**
     * profile picture
     */
    private String thumbnailUrl = "";
    /**
     * job type
     */
    private String jobType = "";
    /**
     * blood type
     */
    private String bloodType = "";
    /**
     * is the user a verified profile (Boolean)
     */
    private boolean isVerified = false;
    /**
     * is the user a famous person (Boolean)
     */
    private boolean isFamous = false;
    
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public String getNickname() {
        return nickname;
    }
    
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    
    public String getAboutMe() {
        return aboutMe;
    }
    
    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }
    
    public int getAge() {
        return age;
    }
    
    public void setAge(int age) {
        this.age = age;
    }
    
    public String getBirthday() {
        return birthday;
    }
    
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
    
    public String getGender() {
        return gender;
    }
    
    public void setGender(String gender) {
        this.gender = gender;
    }
    
    public int getGrade() {
        return grade;
    }
    
    public void setGrade(int grade) {
        this.grade = grade;
    }
    
    public boolean isHasApp() {
        return hasApp;
    }
    
    public void setHasApp(boolean hasApp) {
        this.hasApp = hasApp;
    }
    
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    
    public String getJobType() {
        return jobType;
    }
    
    public void setJobType(String jobType) {
        this.jobType = jobType;
    }
    
    public String getBloodType() {
        return bloodType;
    }
    
    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }
    
    public boolean isVerified() {
        return isVerified;
    }
    
    public void setIsVerified(boolean verified_) {
        isVerified = verified_;
    }
    
    public boolean isFamous() {
        return isFamous;
    }
    
    public void setIsFamous(boolean famous_) {
        isFamous = famous_;
    }
    
    /**
     * Keeps only the text between the first and second colon: "abc:123" gives "123" and "a:b:c"
     * gives "b"; "abc:" gives "". Ids without a colon come back unchanged, and null stays null.
     */
    public static String stripUserId(String userId) {
        if (userId == null) {
            return null;
        }
        if (userId.contains(":")) {
            // The limit of -1 keeps trailing empty strings, so "abc:" splits into two parts and
            // parts[1] exists; with the default split the trailing empty part would be dropped and
            // parts[1] would throw ArrayIndexOutOfBoundsException.
            String parts[] = userId.split(":", -1);
            return parts[1];
        }
        return userId;
    }
    
    /**
     * setFromJson assigns every field, and its opt defaults ("", 0, false) equal the field
     * initializers, so a key missing from json leaves the same value a new User starts with.
     */
    public static User createFromJson(JSONObject json) {
        User user = new User();
        user.setFromJson(json);
        return user;
    }
    
    /**
     * Assigns all fourteen fields on each call, so reusing an object clears values whose keys are
     * missing instead of keeping the old ones; a second call with only {"age":30} resets
     * displayName to "" and sets age to 30.
     */
    public void setFromJson(JSONObject json) {
        // A missing id reaches stripUserId as "", which has no colon and is returned as is, so id
        // is never null after this call.
        setId(stripUserId(json.optString(Field.ID.getKey())));
        setDisplayName(json.optString(Field.DISPLAY_NAME.getKey()));
        setNickname(json.optString(Field.NICKNAME.getKey()));
        setAboutMe(json.optString(Field.ABOUT_ME.getKey()));
        // optInt also reads numbers stored as strings or with fractions, so "25" and 25.9 both
        // give 25; anything unreadable gives 0.
        setAge(json.optInt(Field.AGE.getKey()));
        setBirthday(json.optString(Field.BIRTHDAY.getKey()));
        setGender(json.optString(Field.GENDER.getKey()));
        setGrade(json.optInt(Field.GRADE.getKey()));
        setHasApp(json.optBoolean(Field.HAS_APP.getKey()));
        setThumbnailUrl(json.optString(Field.THUMBNAIL_URL.getKey()));
        setJobType(json.optString(Field.JOB_TYPE.getKey()));
        setBloodType(json.optString(Field.BLOOD_TYPE.getKey()));
        setIsVerified(json.optBoolean(Field.IS_VERIFIED.getKey()));
        setIsFamous(json.optBoolean(Field.IS_FAMOUS.getKey()));
    }
    
    /**
     * Every field is written under its Field key, so setFromJson can read the result back. The
     * only change on that round trip is the id: after setId("a:b") it is written as "a:b" and read
     * back as "b". A JSONException is only printed, and the object filled so far is still
     * returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Field.ID.getKey(), getId());
            json.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
            json.put(Field.NICKNAME.getKey(), getNickname());
            json.put(Field.ABOUT_ME.getKey(), getAboutMe());
            json.put(Field.AGE.getKey(), getAge());
            json.put(Field.BIRTHDAY.getKey(), getBirthday());
            json.put(Field.GENDER.getKey(), getGender());
            json.put(Field.GRADE.getKey(), getGrade());
            json.put(Field.HAS_APP.getKey(), isHasApp());
            json.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
            json.put(Field.JOB_TYPE.getKey(), getJobType());
            json.put(Field.BLOOD_TYPE.getKey(), getBloodType());
            json.put(Field.IS_VERIFIED.getKey(), isVerified());
            json.put(Field.IS_FAMOUS.getKey(), isFamous());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * Same output as toJson without the "grade" key, so reading it back with setFromJson leaves
     * grade at 0.
     */
    public JSONObject toJsonForUnity() {
        JSONObject json = new JSONObject();
        try {
            json.put(Field.ID.getKey(), getId());
            json.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
            json.put(Field.NICKNAME.getKey(), getNickname());
            json.put(Field.ABOUT_ME.getKey(), getAboutMe());
            json.put(Field.AGE.getKey(), getAge());
            json.put(Field.BIRTHDAY.getKey(), getBirthday());
            json.put(Field.GENDER.getKey(), getGender());
            json.put(Field.HAS_APP.getKey(), isHasApp());
            json.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
            json.put(Field.JOB_TYPE.getKey(), getJobType());
            json.put(Field.BLOOD_TYPE.getKey(), getBloodType());
            json.put(Field.IS_VERIFIED.getKey(), isVerified());
            json.put(Field.IS_FAMOUS.getKey(), isFamous());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
