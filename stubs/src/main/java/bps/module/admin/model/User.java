package bps.module.admin.model;

import bps.core.model.DBPermanentEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: a user of the platform and the rights given to him.
 */
@Entity
@Table(name = "bps_Users")
public class User extends DBPermanentEntity {

    @Column(unique = true)
    private String login;
    private String password;
    private String firstName;
    private String lastName;
    private String acronym;
    private String email;
    private String phone;
    private String lang = "en";
    private boolean disabled;

    /**
     * The user who acts for this one while he is away.
     */
    @ManyToOne
    private User primaryDeputy;

    @ManyToMany
    @JoinTable(name = "bps_UserRights")
    private List<Right> rights = new ArrayList<>();

    public boolean hasRight(String right) {
        for (Right r : rights) {
            if (r.getName().equals(right)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAtLeastRight(String... rights) {
        for (String right : rights) {
            if (hasRight(right)) {
                return true;
            }
        }
        return false;
    }

    public String getFullName() {
        return getNameFL();
    }

    public String getNameFL() {
        return (firstName == null ? "" : firstName + " ") + (lastName == null ? "" : lastName);
    }

    public String getNameLF() {
        return (lastName == null ? "" : lastName + " ") + (firstName == null ? "" : firstName);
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

    public String getAcronym() {
        return acronym;
    }

    public void setAcronym(String acronym) {
        this.acronym = acronym;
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

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public User getPrimaryDeputy() {
        return primaryDeputy;
    }

    public void setPrimaryDeputy(User primaryDeputy) {
        this.primaryDeputy = primaryDeputy;
    }

    public List<Right> getRights() {
        return rights;
    }

    public void setRights(List<Right> rights) {
        this.rights = rights;
    }
}
