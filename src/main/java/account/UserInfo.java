package account;

/**
 * A user's profile as a third-party platform reports it: id, name, gender ("1" male, "2" female),
 * avatar, profile links, location ids and names, and the raw JSON it was read from.
 */
public class UserInfo {
    public String id;
    public String name;
    public String gender;
    public String link;
    public String userAvatar;
    public String rawProfileUrl;
    public String rawJson;
    public String provinceId;
    public String cityId;
    public String locationId;
    public String city;
    public String state;
}
