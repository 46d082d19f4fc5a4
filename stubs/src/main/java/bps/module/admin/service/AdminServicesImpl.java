package bps.module.admin.service;

import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.core.util.IdLabel;
import bps.core.util.StringUtils;
import bps.module.admin.model.Notification;
import bps.module.admin.model.NotificationTemplate;
import bps.module.admin.model.User;
import bps.module.admin.repository.UsersRepository;
import bps.module.admin.repository.filter.UsersFilter;
import bps.module.org.model.Position;
import bps.module.org.model.UserPosition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the host platform: the admin module's services over JPA.
 */
@Service
@Transactional
public class AdminServicesImpl implements AdminService, NotificationService, NotificationTemplateService, UserService {

    @Autowired
    private EntityManager em;
    @Autowired
    private UsersRepository usersRepository;
    @Autowired
    private PasswordEncoder passwordEncoder;

    @Override
    public void saveUser(User newUser, User currentUser, Map<String, Object> params) throws BPException {
        if (StringUtils.isEmpty(newUser.getLogin()) || StringUtils.isEmpty(newUser.getPassword())) {
            throw new BPException("USER_LOGIN_AND_PASSWORD_REQUIRED");
        }
        if (usersRepository.findByLogin(newUser.getLogin()) != null) {
            throw new BPException("ID_ALREADY_EXISTS", new BPException.WEP("login", newUser.getLogin()));
        }
        newUser.setPassword(passwordEncoder.encode(newUser.getPassword()));
        em.persist(newUser);
        String[] defaultPosition = params == null ? null : (String[]) params.get("defaultPosition");
        if (defaultPosition != null && defaultPosition.length > 0) {
            UserPosition up = new UserPosition();
            up.setUser(newUser);
            up.setPosition(em.find(Position.class, Long.valueOf(defaultPosition[0])));
            up.setPrimaryPosition(true);
            em.persist(up);
        }
    }

    @Override
    public void addNotification(User user, String text, String link) {
        Notification n = new Notification();
        n.setUser(user);
        n.setText(text);
        n.setLink(link);
        n.setDate(new Date());
        em.persist(n);
    }

    @Override
    public NotificationTemplate getTemplate(Long id) {
        return em.find(NotificationTemplate.class, id);
    }

    @Override
    public boolean canSendEmailNotification(NotificationTemplate template) {
        return template != null && !template.isDeleted() && template.isSendEmail();
    }

    @Override
    public List<IdLabel> getNotificationTemplateTitleLabels(String titleHint) {
        List<IdLabel> labels = new ArrayList<>();
        for (NotificationTemplate t : em.createQuery("select t from " + NotificationTemplate.class.getName()
                + " t where t.deleted = false and lower(t.title) like :hint order by t.title", NotificationTemplate.class)
                .setParameter("hint", "%" + (titleHint == null ? "" : titleHint.toLowerCase()) + "%").getResultList()) {
            labels.add(new IdLabel(t.getId().toString(), t.getTitle()));
        }
        return labels;
    }

    @Override
    public List<User> list(UsersFilter filter, String order, boolean asc) {
        return usersRepository.list(filter, new Table<>(1, 0, order, asc)).getItems();
    }
}
