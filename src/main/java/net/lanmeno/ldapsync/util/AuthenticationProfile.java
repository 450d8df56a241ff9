/*
 * Holds the settings for one authentication source: its identity (id and name), on/off flags,
 * lookup position and rank, a LoginModule whose flat option map supplies the connection values,
 * bind credentials, and five attribute names. Gson turns instances into JSON and back, and by
 * default it skips the static and transient fields, so logger, profileJSON and eType are never
 * stored. setLdapServerOpts copies module values and attribute names into an Options object.
 * isValidSyncSource decides whether the profile may feed a sync, and getDirCtxEnv copies the
 * module options into a directory-context environment. Equality and hashing use only id and name.
 */
package net.lanmeno.ldapsync.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.inject.internal.Objects;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanmeno.admin.SfAdmin;
import net.lanmeno.util.Options;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents selected values for the ldap sync engine to use
 *
 */
public class AuthenticationProfile {

    /**
     * Transient, so Gson neither writes nor reads it. It is public and can be replaced through
     * setLogger.
     */
    public transient Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    public enum mTypeEnum {
        LDAP,
        LDAPEXT,
        DEFAULT,
        UKNOWN
    }



    /**
     * Runtime type of ArrayList<AuthenticationProfile>, passed to Gson to read a JSON array of
     * profiles. Being static, it is never serialized.
     */
    transient public static Type authProfileArrayListType =
            new TypeToken<ArrayList<AuthenticationProfile>>() {}.getType();

    /**
     * Compared by equals and hashCode together with name. Only the (name, loginModule) constructor
     * and setId() fill it with a random UUID; the other constructors leave it null or take it as
     * an argument.
     */
    private String id;
    private String name;
    private boolean active;
    private boolean advanced;
    private boolean sync;
    private boolean autousersync;

    /**
     * lookup order position
     */
    private Integer position=0;

    /**
     * Starts at 0, like position. Nothing in this class reads it.
     */
    private Integer rank = 0;

    private Date lastModified;

    private String lastModifiedBy;

    /**
     * Output of LoginModule as JSON load this to recreate LoginModule object
     */
    transient private String profileJSON;

    /**
     * setLdapServerOpts, isValidSyncSource and getDirCtxEnv all call getFlatMap() on it, so it
     * must be non-null first. The (eType, name) and (profileJSON, eType, active) constructors do
     * not set it.
     */
    private LoginModule loginModule;

    /**
     * Transient, so it is lost on a JSON round trip. Only the type string is persisted, and that
     * string is what the option and validity logic read.
     */
    transient private Enum<mTypeEnum> eType;



    /**
     * setLdapServerOpts compares it exactly against "Ldap". isValidSyncSource checks it, ignoring
     * case, for the substring "ldapext".
     */
    private String type;

    /**
     * Used directly when the type is "Ldap". In other cases it is only a fallback for a login
     * module that has no bindDN or bindCredential option.
     */
    private String bindUser;
    private String bindPassword;

    public String getLdapSyncUserMemberOf() {
        return ldapsyncusermemberof;
    }

    public void setLdapSyncUserMemberOf(String ldapsyncusermemberof) {
        this.ldapsyncusermemberof = ldapsyncusermemberof;
    }

    public String getLdapSyncGroupName() {
        return ldapsyncgroupname;
    }

    public void setLdapSyncGroupName(String ldapsyncgroupname) {
        this.ldapsyncgroupname = ldapsyncgroupname;
    }

    /**
     * These five attribute names are written as ldap.sync.*.attribute.* options. Every constructor
     * except the eleven-argument one sets them to the same defaults, "fullname", "email",
     * "organization", "name" and "memberOf".
     */
    private String ldapsyncfullname;
    private String ldapsyncemail;
    private String ldapsyncorganization;
    private String ldapsyncgroupname;
    private String ldapsyncusermemberof;

    public String getLdapSyncFullName() {
        return ldapsyncfullname;
    }

    public void setLdapSyncFullName(String ldapsyncfullname) {
        this.ldapsyncfullname = ldapsyncfullname;
    }

    public String getLdapSyncEmail() {
        return ldapsyncemail;
    }

    public void setLdapSyncEmail(String ldapsyncemail) {
        this.ldapsyncemail = ldapsyncemail;
    }

    public String getLdapSyncOrganization() {
        return ldapsyncorganization;
    }

    public void setLdapSyncOrganization(String ldapsyncorganization) {
        this.ldapsyncorganization = ldapsyncorganization;
    }



    public String getBindUser() {
        return bindUser;
    }

    public void setBindUser(String bindUser) {
        this.bindUser = bindUser;
    }

    public String getBindPassword() {
        return bindPassword;
    }

    public void setBindPassword(String bindPassword) {
        this.bindPassword = bindPassword;
    }



    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Builds a sample LDAP profile from login-module JSON and prints each step to standard output.
     * Its Gson uses lower-case-with-dashes naming for both reading and writing, so a field such as
     * lastModifiedBy maps to the key "last-modified-by". The profile it returns has type "ldap"
     * and sync left false, so isValidSyncSource returns false for it.
     */
    public static AuthenticationProfile testProfileFactory(String jsonLoginModuleValues){
        System.out.println("In AuthenticationProfile.testProfileFactory ");


        System.out.println("Creating LoginModule member ");

        Gson testGson = new GsonBuilder().disableHtmlEscaping().
            setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).create();

        LoginModule logInModule = testGson.fromJson(jsonLoginModuleValues,LoginModule.class);

        System.out.println("Building default_ldap profile..");

       // This constructor does not assign an id. The id comes from the UUID set a few lines below.
       AuthenticationProfile testProfile = new AuthenticationProfile(AuthenticationProfile.mTypeEnum.LDAP,"test_ldap", logInModule);
        testProfile.setType("ldap");
        testProfile.setActive(true);
        testProfile.setAdvanced(false);

        testProfile.setLdapSyncFullName("fullname");
        testProfile.setLdapSyncEmail("email");
        testProfile.setLdapSyncOrganization("organization");

        System.out.println("Generating UUID... ");
        UUID profileUUID = UUID.randomUUID();
        testProfile.setId(profileUUID.toString());
        System.out.println("UUID = " +testProfile.getId());
        System.out.println("AuthenticationProfile is: " + testProfile.toString());
        System.out.println("Saving as Json");
        // profileJSON is transient, so this snapshot never contains an earlier snapshot, but it
        // does include the nested loginModule. It is taken before the attribute setters that
        // follow.
        testProfile.setProfileJSON(testGson.toJson(testProfile,AuthenticationProfile.class));
        System.out.println("profileJSON is: "+testProfile.getProfileJSON());

        testProfile.setLdapSyncFullName("fullname");
        testProfile.setLdapSyncEmail("email");
        testProfile.setLdapSyncOrganization("organization");
        testProfile.setLdapSyncGroupName("name");
        return testProfile;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isAutousersync() {
        return autousersync;
    }

    public void setAutousersync(boolean autousersync) {
        this.autousersync = autousersync;
    }

    /**
     * lookup order
     */
    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    /**
     * rank
     */
    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank){
        this.rank = rank;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    /**
     * Gson uses this no-argument constructor when it reads JSON. Any field missing from the JSON
     * therefore keeps the values set here, such as a fresh LoginModule and the "fullname"-style
     * defaults. It is the only constructor that sets sync and autousersync explicitly; the others
     * rely on Java's default of false.
     */
    public AuthenticationProfile(){
        this.name=null;
        this.active=false;
        this.advanced=false;
        this.sync=false;
        this.autousersync=false;
        this.id=null;
        this.loginModule = new LoginModule();
        this.ldapsyncfullname = "fullname";
        this.ldapsyncemail = "email";
        this.ldapsyncorganization = "organization";
        this.ldapsyncgroupname = "name";
        this.ldapsyncusermemberof = "memberOf";
    }


    public AuthenticationProfile(Enum<mTypeEnum> eType){
        this.eType = eType;
        this.name = null;
        this.active = false;
        this.advanced=false;
        this.id=null;
        this.loginModule=new LoginModule();
        this.ldapsyncfullname = "fullname";
        this.ldapsyncemail = "email";
        this.ldapsyncorganization = "organization";
        this.ldapsyncgroupname = "name";
        this.ldapsyncusermemberof = "memberOf";
    }

    /**
     * Leaves loginModule and id null.
     */
    public AuthenticationProfile(Enum<mTypeEnum> eType, String name){
        this.eType = eType;
        this.name = name;
        this.ldapsyncfullname = "fullname";
        this.ldapsyncemail = "email";
        this.ldapsyncorganization = "organization";
        this.ldapsyncgroupname = "name";
        this.ldapsyncusermemberof = "memberOf";
    }


    /**
     * Leaves loginModule null. profileJSON is kept only in memory, since it is transient.
     */
    public AuthenticationProfile(String profileJSON, Enum<mTypeEnum> eType, boolean active){
        this.profileJSON=profileJSON;
        this.eType = eType;
        this.active = active;
        this.ldapsyncfullname = "fullname";
        this.ldapsyncemail = "email";
        this.ldapsyncorganization = "organization";
        this.ldapsyncgroupname = "name";
        this.ldapsyncusermemberof = "memberOf";
    }


    /**
     * The only constructor that generates an id, a random UUID string, so two profiles built this
     * way with the same name are still unequal.
     */
    public AuthenticationProfile(String name,LoginModule loginModule){
        this.loginModule = loginModule;
        this.name = name;
        this.active = false;
        this.advanced = false;
        this.id = UUID.randomUUID().toString();
        this.ldapsyncfullname = "fullname";
        this.ldapsyncemail = "email";
        this.ldapsyncorganization = "organization";
        this.ldapsyncgroupname = "name";
        this.ldapsyncusermemberof = "memberOf";
    }


    public AuthenticationProfile(LoginModule loginModule,String profileJSON){
        this.loginModule=loginModule;
        this.profileJSON=profileJSON;
        this.ldapsyncfullname = "fullname";
        this.ldapsyncemail = "email";
        this.ldapsyncorganization = "organization";
        this.ldapsyncgroupname = "name";
        this.ldapsyncusermemberof = "memberOf";
    }

    public AuthenticationProfile(Enum<mTypeEnum> eType, String name, LoginModule loginModule){
        this.eType=eType;
        this.name = name;
        this.loginModule = loginModule;
        this.ldapsyncfullname = "fullname";
        this.ldapsyncemail = "email";
        this.ldapsyncorganization = "organization";
        this.ldapsyncgroupname = "name";
        this.ldapsyncusermemberof = "memberOf";
    }

    /**
     * Takes the id as given, even null. The attribute names get their defaults.
     */
    public AuthenticationProfile(String mId,String name, boolean active, boolean advanced, String profileJSON, LoginModule loginModule){
        this.id=mId;
        this.name = name;
        this.active=active;
        this.advanced = advanced;
        this.profileJSON=profileJSON;
        this.loginModule=loginModule;
        this.ldapsyncfullname = "fullname";
        this.ldapsyncemail = "email";
        this.ldapsyncorganization = "organization";
        this.ldapsyncgroupname = "name";
        this.ldapsyncusermemberof = "memberOf";
    }


    /**
     * The only constructor that takes all five attribute names from the caller instead of using
     * the defaults.
     */
    public AuthenticationProfile(String mId,String name, boolean active, boolean advanced,
                                          String profileJSON, LoginModule loginModule,
                                          String ldapsyncfullname, String ldapsyncemail,
                                          String ldapsyncorganization, String ldapsyncgroupname,
                                             String ldapsyncusermemberof){
        this.id=mId;
        this.name = name;
        this.active=active;
        this.advanced = advanced;
        this.profileJSON=profileJSON;
        this.loginModule=loginModule;
        this.ldapsyncfullname = ldapsyncfullname;
        this.ldapsyncemail = ldapsyncemail;
        this.ldapsyncorganization = ldapsyncorganization;
        this.ldapsyncgroupname = ldapsyncgroupname;
        this.ldapsyncusermemberof = ldapsyncusermemberof;
    }




    public String getId() {
        return id;
    }

    public void setId(String id){
        this.id = id;
    }

    /**
     * Replaces any existing id with a new random UUID. Because equals and hashCode use id, this
     * changes both.
     */
    public void setId() {
        this.id = UUID.randomUUID().toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns this so calls can be chained, unlike the other setters.
     */
    public AuthenticationProfile setActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    public LoginModule getLoginModule() {
        return loginModule;
    }

    public void setLoginModule(LoginModule loginModule) {
        this.loginModule = loginModule;
    }

    public Enum<mTypeEnum> geteType() {
        return eType;
    }

    public void seteType(Enum<mTypeEnum> eType) {
        this.eType = eType;
    }


    public String getProfileJSON() {
        return profileJSON;
    }

    public void setProfileJSON(String profileJSON) {
        this.profileJSON = profileJSON;
    }

    /**
     * Omits bindUser, bindPassword, position, rank, sync and autousersync, but includes
     * profileJSON and the loginModule's own toString.
     */
    @Override
    public String toString() {
        return "AuthenticationProfile{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", active=" + active +
                ", advanced=" + advanced +
                ", profileJSON='" + profileJSON + '\'' +
                ", loginModule=" + loginModule +
                ", eType=" + eType +
                ", type='" + type + '\'' +
                ", ldapsyncfullname='" + ldapsyncfullname + '\'' +
                ", ldapsyncemail='" + ldapsyncemail + '\'' +
                ", ldapsyncorganization='" + ldapsyncorganization + '\'' +
                ", ldapsyncgroupname='" + ldapsyncgroupname + '\'' +
                ", ldapsyncusermemberof='" + ldapsyncusermemberof + '\'' +
                '}' ;
    }

    /**
     * Changes the given Options in place and returns the same object. The keys written depend on
     * the branch taken. For example, with type "LDAPEXT" and a module map that has bindDN but no
     * bindCredential, the username comes from the module and the password from this profile's
     * bindPassword. The five attribute-name keys are written in both branches.
     */
    public Options setLdapServerOpts(Options options) {

        // Read once here and used for every lookup below, so the login module must already be set.
        Map<String, String> moduleOpts = getLoginModule().getFlatMap();

        options.setProperty("ldap.sync.provider.url", moduleOpts.get("java.naming.provider.url"));
        // The comparison is case-sensitive and exact. "ldap" (as set by testProfileFactory) or
        // "LDAPEXT" take the else branch. This branch uses the profile's own bindUser and
        // bindPassword; the else branch takes the module's bindDN and bindCredential, or the
        // profile's own where the module lacks them.
        if ("Ldap".equals(getType())) {
            options.setProperty("ldap.sync.provider.password",
                    SfAdmin.obfuscate(options, this.getBindPassword()));
            options.setProperty("ldap.sync.provider.username", this.getBindUser());
            options.setProperty("ldap.sync.group.search.scope", moduleOpts.get("rolesCtxDN"));
        } else {
            options.setProperty("ldap.sync.provider.password",
                    SfAdmin.obfuscate(options, moduleOpts.getOrDefault("bindCredential", getBindPassword())));
            options.setProperty("ldap.sync.provider.username", moduleOpts.getOrDefault("bindDN", getBindUser()));
            options.setProperty("ldap.sync.user.search.scope", moduleOpts.get("baseCtxDN"));
            options.setProperty("ldap.sync.user.search.filter.expr", moduleOpts.get("baseFilter"));
            options.setProperty("ldap.sync.group.search.scope", moduleOpts.get("rolesCtxDN"));
            options.setProperty("java.naming.referral", moduleOpts.get("java.naming.referral"));
            options.setProperty("ldap.sync.searchScope", moduleOpts.get("searchScope"));
        }


        // These attribute names come from this profile, not from the login module.
        options.setProperty("ldap.sync.user.attribute.fullName",ldapsyncfullname);
        options.setProperty("ldap.sync.user.attribute.email",ldapsyncemail);
        options.setProperty("ldap.sync.user.attribute.organization",ldapsyncorganization);
        options.setProperty("ldap.sync.group.attribute.name",ldapsyncgroupname);
        options.setProperty("ldap.sync.user.attribute.memberOf",ldapsyncusermemberof);

        return options;
    }


    /**
     * Checks that values in the given AuthenticationProfile are valid for a sync source
     *
     * @return isValidSyncSource
     */
    public boolean isValidSyncSource() {

        // The leading and trailing ".*" are needed because matches() must cover the whole input.
        // That makes this a case-insensitive substring test: "LDAPEXT" and "myLdapExt" match,
        // "ldap" does not.
        Pattern ldapModule = Pattern.compile(".*ldapext.*",Pattern.CASE_INSENSITIVE);

        // Checked before the regex, because matcher() needs a non-null string.
        if (type == null) {
            return false;
        }

        Matcher matcher = null;

        try {
            // The match is evaluated later, after the active check. For example, type "LDAPEXT"
            // with active false returns false before the pattern result is used.
            matcher = ldapModule.matcher(getType());
        } catch (Exception e) {
            logger.error("ldap.sync error testing sync source: " + e);
        }


		/* verify its active */
        if (!isActive()) {
            return false;
        }

        if ( ! matcher.matches()) {
            return false;
        }

        /* verify sync is set */
        if (! isSync()) {
            return false;
        }

        // bind user info must come from the login module or from this profile
        if (!getLoginModule().getFlatMap().containsKey("bindDN") && (getBindUser() == null || getBindUser().isEmpty())) {
            return false;
        }

        // The password follows the same rule as the bind user: the module's bindCredential option,
        // or a non-empty bindPassword on this profile.
        if (!getLoginModule().getFlatMap().containsKey("bindCredential") && (getBindPassword() == null || getBindPassword().isEmpty())) {
            return false;
        }

        // Reached only when every earlier check passed, including matches() being true, so this
        // returns true.
        return matcher.matches();

    }

    /**
     * Builds a new Hashtable on each call, so the caller may change it without affecting the login
     * module. Hashtable rejects null keys and values, so putAll throws NullPointerException if the
     * flat map contains any.
     */
    public Hashtable<String, String> getDirCtxEnv() {
        Hashtable<String, String> env = new Hashtable<String, String>();
        Map<String, String> moduleOptions =  this.getLoginModule().getFlatMap();

        env.putAll(moduleOptions);

        return env;
    }

    /**
     * Uses the same two fields as equals, so equal profiles hash alike. Changing id or name while
     * the profile sits in a hash-based collection makes it unfindable there.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(id, name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Uses an exact class comparison, so an instance of a subclass never equals an instance of
        // this class.
        if (obj == null || getClass() != obj.getClass())
            return false;
        AuthenticationProfile other = (AuthenticationProfile) obj;
        return Objects.equal(this.id, other.id) && Objects.equal(this.name, other.name);
    }
}
