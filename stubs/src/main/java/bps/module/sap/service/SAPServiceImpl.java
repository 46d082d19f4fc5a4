package bps.module.sap.service;

import bps.module.sap.model.SAPServer;
import bps.module.sap.model.SAPUser;
import bps.module.sap.model.SAPUserActivityGroup;
import bps.module.sap.model.SAPUserParameter;
import bps.module.sap.model.SAPUserProfile;
import bps.module.sap.repository.SAPServersRepository;

import com.sap.mw.jco.JCO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the host platform's SAP connection. No SAP system can be reached, so this service
 * knows the four user BAPIs the modules call and runs them against a user store of its own
 * (tables sap_Users, sap_UserProfiles, sap_UserActivityGroups, sap_UserParameters). It answers as
 * SAP does: errors and successes are rows of the RETURN table (TYPE "E" or "S" with a MESSAGE),
 * user names are upper-case. A call commits on its own, like a call to an external system, so a
 * later rollback of the caller's transaction does not undo it.
 */
@Service
public class SAPServiceImpl implements SAPService {

    private static final String BAPI_USER_CREATE1 = "BAPI_USER_CREATE1";

    private static final String BAPI_USER_GET_DETAIL = "BAPI_USER_GET_DETAIL";

    private static final String BAPI_USER_ACTGROUPS_ASSIGN = "BAPI_USER_ACTGROUPS_ASSIGN";

    private static final String BAPI_USER_PROFILES_ASSIGN = "BAPI_USER_PROFILES_ASSIGN";

    /** Longest SAP user name. */
    private static final int USERNAME_LENGTH = 12;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SAPServersRepository sapServersRepository;

    @Autowired
    private EntityManager entityManager;

    @Override
    public JCO.Function getFunction(String bapiName) throws Exception {
        defaultServer();
        if (bapiName == null) {
            return null;
        }
        switch (bapiName.toUpperCase(Locale.ROOT)) {
            case BAPI_USER_CREATE1:
                // The function built here has only USERNAME, REF_USER, PASSWORD, ADDRESS and the
                // PARAMETER and RETURN tables. SAP's BAPI_USER_CREATE1 also has further
                // parameters, such as LOGONDATA and DEFAULTS, so setting or reading one of those
                // fails in this stub.
                return new JCO.Function(BAPI_USER_CREATE1,
                        new JCO.ParameterList("IMPORT", "USERNAME")
                                .addStructure(new JCO.Structure("REF_USER", "REF_USER"))
                                .addStructure(new JCO.Structure("PASSWORD", "BAPIPWD"))
                                .addStructure(new JCO.Structure("ADDRESS", "FIRSTNAME", "LASTNAME", "E_MAIL", "TEL1_NUMBR")),
                        new JCO.ParameterList("TABLES")
                                .addTable(parameterTable())
                                .addTable(returnTable()));
            case BAPI_USER_GET_DETAIL:
                // Only PROFILES, ACTIVITYGROUPS, PARAMETER and RETURN are provided and filled
                // here. SAP's BAPI_USER_GET_DETAIL also returns export structures such as ADDRESS
                // and LOGONDATA, which this stub does not provide.
                return new JCO.Function(BAPI_USER_GET_DETAIL,
                        new JCO.ParameterList("IMPORT", "USERNAME"),
                        new JCO.ParameterList("TABLES")
                                .addTable(profilesTable())
                                .addTable(activityGroupsTable())
                                .addTable(parameterTable())
                                .addTable(returnTable()));
            case BAPI_USER_ACTGROUPS_ASSIGN:
                return new JCO.Function(BAPI_USER_ACTGROUPS_ASSIGN,
                        new JCO.ParameterList("IMPORT", "USERNAME"),
                        new JCO.ParameterList("TABLES")
                                .addTable(activityGroupsTable())
                                .addTable(returnTable()));
            case BAPI_USER_PROFILES_ASSIGN:
                return new JCO.Function(BAPI_USER_PROFILES_ASSIGN,
                        new JCO.ParameterList("IMPORT", "USERNAME"),
                        new JCO.ParameterList("TABLES")
                                .addTable(profilesTable())
                                .addTable(returnTable()));
            default:
                return null;
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void execute(JCO.Function function) throws Exception {
        SAPServer server = defaultServer();
        logger.info("executing " + function.getName() + " on SAP " + server.getSid() + "/" + server.getClient());

        JCO.Table result = function.getTableParameterList().getTable("RETURN");
        result.deleteAllRows();
        String username = function.getImportParameterList().getString("USERNAME").trim().toUpperCase(Locale.ROOT);

        switch (function.getName()) {
            case BAPI_USER_CREATE1:
                createUser(function, username, result);
                break;
            case BAPI_USER_GET_DETAIL:
                getUserDetail(function, username, result);
                break;
            case BAPI_USER_ACTGROUPS_ASSIGN:
                assignActivityGroups(function, username, result);
                break;
            case BAPI_USER_PROFILES_ASSIGN:
                assignProfiles(function, username, result);
                break;
            default:
                throw new IllegalArgumentException("Function " + function.getName() + " does not exist on SAP " + server.getSid());
        }
    }

    /**
     * BAPI_USER_CREATE1: a new user with the address, password, reference user and PARAMETER
     * rows given. It needs a new user name, a last name and a password; a reference user must
     * exist.
     */
    private void createUser(JCO.Function function, String username, JCO.Table result) {
        JCO.ParameterList imports = function.getImportParameterList();
        JCO.Structure address = imports.getStructure("ADDRESS");
        String password = imports.getStructure("PASSWORD").getString("BAPIPWD");
        String refUser = imports.getStructure("REF_USER").getString("REF_USER").trim().toUpperCase(Locale.ROOT);

        if (username.isEmpty()) {
            addReturn(result, "E", "Enter a user name");
            return;
        }
        if (username.length() > USERNAME_LENGTH) {
            addReturn(result, "E", "User name " + username + " is longer than " + USERNAME_LENGTH + " characters");
            return;
        }
        if (findUser(username) != null) {
            addReturn(result, "E", "User " + username + " already exists");
            return;
        }
        if (address.getString("LASTNAME").trim().isEmpty()) {
            addReturn(result, "E", "Enter a last name");
            return;
        }
        if (password.isEmpty()) {
            addReturn(result, "E", "Enter an initial password");
            return;
        }
        if (!refUser.isEmpty() && findUser(refUser) == null) {
            addReturn(result, "E", "Reference user " + refUser + " does not exist");
            return;
        }

        SAPUser user = new SAPUser();
        user.setUsername(username);
        user.setFirstName(address.getString("FIRSTNAME"));
        user.setLastName(address.getString("LASTNAME"));
        user.setEmail(address.getString("E_MAIL"));
        user.setPhone(address.getString("TEL1_NUMBR"));
        user.setPasswordHash(sha256Hex(password));
        user.setRefUser(refUser.isEmpty() ? null : refUser);
        entityManager.persist(user);

        JCO.Table parameters = function.getTableParameterList().getTable("PARAMETER");
        for (int i = 0; i < parameters.getNumRows(); i++) {
            parameters.setRow(i);
            String parid = parameters.getString("PARID").trim().toUpperCase(Locale.ROOT);
            if (parid.isEmpty()) {
                continue;
            }
            SAPUserParameter parameter = new SAPUserParameter();
            parameter.setSapUser(user);
            parameter.setParid(parid);
            parameter.setParva(parameters.getString("PARVA"));
            parameter.setPartxt(parameters.getString("PARTXT"));
            entityManager.persist(parameter);
        }
        addReturn(result, "S", "User " + username + " created");
    }

    /**
     * BAPI_USER_GET_DETAIL: fills PROFILES, ACTIVITYGROUPS and PARAMETER with the user's rows.
     */
    private void getUserDetail(JCO.Function function, String username, JCO.Table result) {
        SAPUser user = findUser(username);
        if (user == null) {
            addReturn(result, "E", "User " + username + " does not exist");
            return;
        }
        JCO.ParameterList tables = function.getTableParameterList();

        JCO.Table profiles = tables.getTable("PROFILES");
        profiles.deleteAllRows();
        for (SAPUserProfile profile : rowsOf(SAPUserProfile.class, user)) {
            profiles.appendRow();
            profiles.setValue(profile.getProfile(), "BAPIPROF");
            profiles.setValue(profile.getText(), "BAPIPTEXT");
        }

        JCO.Table activityGroups = tables.getTable("ACTIVITYGROUPS");
        activityGroups.deleteAllRows();
        for (SAPUserActivityGroup group : rowsOf(SAPUserActivityGroup.class, user)) {
            activityGroups.appendRow();
            activityGroups.setValue(group.getActivityGroup(), "AGR_NAME");
            activityGroups.setValue(group.getText(), "AGR_TEXT");
        }

        JCO.Table parameters = tables.getTable("PARAMETER");
        parameters.deleteAllRows();
        for (SAPUserParameter parameter : rowsOf(SAPUserParameter.class, user)) {
            parameters.appendRow();
            parameters.setValue(parameter.getParid(), "PARID");
            parameters.setValue(parameter.getParva(), "PARVA");
            parameters.setValue(parameter.getPartxt(), "PARTXT");
        }
        addReturn(result, "S", "Details of user " + username + " read");
    }

    /**
     * BAPI_USER_ACTGROUPS_ASSIGN: the ACTIVITYGROUPS rows replace the user's activity groups.
     */
    private void assignActivityGroups(JCO.Function function, String username, JCO.Table result) {
        SAPUser user = findUser(username);
        if (user == null) {
            addReturn(result, "E", "User " + username + " does not exist");
            return;
        }
        deleteRowsOf(SAPUserActivityGroup.class, user);
        JCO.Table groups = function.getTableParameterList().getTable("ACTIVITYGROUPS");
        for (int i = 0; i < groups.getNumRows(); i++) {
            groups.setRow(i);
            String name = groups.getString("AGR_NAME").trim().toUpperCase(Locale.ROOT);
            if (name.isEmpty()) {
                continue;
            }
            SAPUserActivityGroup group = new SAPUserActivityGroup();
            group.setSapUser(user);
            group.setActivityGroup(name);
            group.setText(groups.getString("AGR_TEXT"));
            entityManager.persist(group);
        }
        addReturn(result, "S", "Activity groups of user " + username + " changed");
    }

    /**
     * BAPI_USER_PROFILES_ASSIGN: the PROFILES rows replace the user's profiles.
     */
    private void assignProfiles(JCO.Function function, String username, JCO.Table result) {
        SAPUser user = findUser(username);
        if (user == null) {
            addReturn(result, "E", "User " + username + " does not exist");
            return;
        }
        deleteRowsOf(SAPUserProfile.class, user);
        JCO.Table profiles = function.getTableParameterList().getTable("PROFILES");
        for (int i = 0; i < profiles.getNumRows(); i++) {
            profiles.setRow(i);
            String name = profiles.getString("BAPIPROF").trim().toUpperCase(Locale.ROOT);
            if (name.isEmpty()) {
                continue;
            }
            SAPUserProfile profile = new SAPUserProfile();
            profile.setSapUser(user);
            profile.setProfile(name);
            profile.setText(profiles.getString("BAPIPTEXT"));
            entityManager.persist(profile);
        }
        addReturn(result, "S", "Profiles of user " + username + " changed");
    }

    /**
     * The default server; throws when there is none, which the caller reports as a failed
     * connection.
     */
    private SAPServer defaultServer() {
        SAPServer server = sapServersRepository.getDefaultServer();
        if (server == null) {
            throw new IllegalStateException("no SAP server configured");
        }
        return server;
    }

    private SAPUser findUser(String username) {
        List<SAPUser> users = entityManager
                .createQuery("select u from " + SAPUser.class.getName() + " u where u.username = :username", SAPUser.class)
                .setParameter("username", username)
                .getResultList();
        return users.isEmpty() ? null : users.get(0);
    }

    private <T> List<T> rowsOf(Class<T> type, SAPUser user) {
        return entityManager
                .createQuery("select r from " + type.getName() + " r where r.sapUser = :user order by r.id", type)
                .setParameter("user", user)
                .getResultList();
    }

    private void deleteRowsOf(Class<?> type, SAPUser user) {
        entityManager.createQuery("delete from " + type.getName() + " r where r.sapUser = :user")
                .setParameter("user", user)
                .executeUpdate();
    }

    private static void addReturn(JCO.Table result, String type, String message) {
        result.appendRow();
        result.setValue(type, "TYPE");
        result.setValue(message, "MESSAGE");
    }

    /**
     * The lower-case hex SHA-256 of the text's UTF-8 bytes.
     */
    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private static JCO.Table returnTable() {
        // The RETURN rows carry only TYPE and MESSAGE. SAP's BAPIRET2 rows also carry fields such
        // as ID, NUMBER and MESSAGE_V1 to MESSAGE_V4, which this stub never sets.
        return new JCO.Table("RETURN", "TYPE", "MESSAGE");
    }

    private static JCO.Table parameterTable() {
        return new JCO.Table("PARAMETER", "PARID", "PARVA", "PARTXT");
    }

    private static JCO.Table profilesTable() {
        return new JCO.Table("PROFILES", "BAPIPROF", "BAPIPTEXT");
    }

    private static JCO.Table activityGroupsTable() {
        return new JCO.Table("ACTIVITYGROUPS", "AGR_NAME", "AGR_TEXT");
    }
}
