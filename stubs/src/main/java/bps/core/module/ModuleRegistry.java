package bps.core.module;

import bps.module.admin.model.Right;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ClassUtils;

/**
 * Stand-in for the host platform: finds the Module classes under bps.module, makes them with
 * their fields autowired, records their rights, checks their dependencies against the modules
 * present (the platform's own admin, org, sql, sap and dgm count as present), starts them once
 * the context is up and closes them when it shuts down.
 */
@Component
public class ModuleRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(ModuleRegistry.class);
    private static final String[] PLATFORM_MODULES = {"admin", "org", "sql", "sap", "dgm"};
    private static final String PLATFORM_VERSION = "001.000";

    @Autowired
    private AutowireCapableBeanFactory beanFactory;
    @Autowired
    private EntityManager em;
    @Autowired
    private TransactionTemplate transactionTemplate;

    private final List<Module> modules = new ArrayList<>();

    public List<Module> getModules() {
        return Collections.unmodifiableList(modules);
    }

    @EventListener
    public void onRefreshed(ContextRefreshedEvent event) {
        if (!modules.isEmpty()) {
            return;
        }
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(Module.class));
        for (BeanDefinition bd : scanner.findCandidateComponents("bps.module")) {
            Class<?> type = ClassUtils.resolveClassName(bd.getBeanClassName(), getClass().getClassLoader());
            modules.add((Module) beanFactory.createBean(type));
        }
        checkDependencies();
        transactionTemplate.executeWithoutResult(status -> recordRights());
        for (Module module : modules) {
            module.onStart();
            LOG.info("Module {} {} started", module.getId(), module.getVersion());
        }
    }

    @EventListener
    public void onClosed(ContextClosedEvent event) {
        for (Module module : modules) {
            module.onClose();
            LOG.info("Module {} closed", module.getId());
        }
        modules.clear();
    }

    private void checkDependencies() {
        Map<String, String> present = new HashMap<>();
        for (String id : PLATFORM_MODULES) {
            present.put(id, PLATFORM_VERSION);
        }
        for (Module module : modules) {
            present.put(module.getId(), module.getVersion());
        }
        for (Module module : modules) {
            for (Dependency d : module.getDependencies()) {
                String version = present.get(d.getModuleId());
                if (version == null || version.compareTo(d.getVersion()) < 0) {
                    throw new IllegalStateException("Module " + module.getId() + " needs " + d.getModuleId() + " "
                            + d.getVersion() + ", present: " + version);
                }
            }
        }
    }

    private void recordRights() {
        for (Module module : modules) {
            if (module.getRights() == null) {
                continue;
            }
            for (Right right : module.getRights()) {
                if (em.createQuery("select count(r) from " + Right.class.getName() + " r where r.name = :name",
                        Long.class).setParameter("name", right.getName()).getSingleResult() == 0) {
                    em.persist(right);
                }
            }
        }
    }
}
