/*
 * Holds the user's identifiers, name, phone details, options text, organisation list and face
 * image as columns of the user table, mapped by ORMLite annotations. The row key id has no getter
 * or setter here, so callers cannot change it from outside this class. The phone number is kept
 * both as mobile and as separate countryCode and phoneNumber fields, each set on its own.
 */
package hello.talksg.entity.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The registered user of this device. The table holds that one user: every new User gets the
 * same id, so saving it after a registration or an info refresh replaces the stored row.
 */
@DatabaseTable(tableName = "user")
public class User {

    /**
     * The single key value every instance starts with; because it is a constant, any two User
     * objects map to the same row.
     */
    private static final long LOCAL_USER_ID = 1L;

    /**
     * Marked id = true rather than generatedId, so ORMLite uses this preset value instead of
     * asking the database for one.
     */
    @DatabaseField(id = true)
    private long id = LOCAL_USER_ID;

    @DatabaseField(columnName = "user_id", index = true)
    private String userId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String mobile;

    @DatabaseField
    private String options;

    /**
     * ";"-separated organisation entries, each "type,eid...".
     */
    @DatabaseField(columnName = "en_orgs")
    private String enOrgs;

    @DatabaseField(columnName = "last_reg_time")
    private Date lastRegTime;

    @DatabaseField(columnName = "country_code")
    private String countryCode;

    @DatabaseField(columnName = "phone_number")
    private String phoneNumber;

    /**
     * The registered face image.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] image;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getEnOrgs() {
        return enOrgs;
    }

    public void setEnOrgs(String enOrgs) {
        this.enOrgs = enOrgs;
    }

    public Date getLastRegTime() {
        return lastRegTime;
    }

    public void setLastRegTime(Date lastRegTime) {
        this.lastRegTime = lastRegTime;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Returns the stored array itself rather than a copy, so changing its bytes changes this
     * object's image.
     */
    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    @Override
    public String toString() {
        // Leaves out the phone fields, options and image, so logging a user never prints the image
        // bytes.
        return "User{userId=" + userId + ", name=" + name + ", mobile=" + mobile + ", enOrgs=" + enOrgs + '}';
    }
}
