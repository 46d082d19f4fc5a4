package bps.module.sap.model;

import bps.core.model.DBEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for an SAP system's user master: a user of the SAP stand-in's own store, which the
 * SAP service's BAPIs create and read. The user name is kept upper-case, as SAP keeps it, and the
 * password only as the lower-case hex SHA-256 of its UTF-8 bytes.
 */
@Entity
@Table(name = "sap_Users")
public class SAPUser extends DBEntity {

    @Column(nullable = false, unique = true, length = 12)
    private String username;

    private String firstName;

    private String lastName;

    private String email;

    private String phone;

    @Column(length = 64)
    private String passwordHash;

    @Column(length = 12)
    private String refUser;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getRefUser() {
        return refUser;
    }

    public void setRefUser(String refUser) {
        this.refUser = refUser;
    }
}
