package bps.core.repository;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.ResolvableType;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Stand-in for the host platform: registers a bean for every interface that extends
 * BPSRepository. Its getStatefull goes to CommonRepository.getStateful; its other methods go to
 * the same methods of the bean whose class is the interface's name plus "Impl".
 */
public class BPSRepositoryRegistrar implements BeanDefinitionRegistryPostProcessor {

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isInterface();
            }
        };
        scanner.addIncludeFilter(new AssignableTypeFilter(BPSRepository.class));
        for (BeanDefinition candidate : scanner.findCandidateComponents("bps")) {
            Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), getClass().getClassLoader());
            if (type == BPSRepository.class) {
                continue;
            }
            RootBeanDefinition definition = new RootBeanDefinition(RepositoryFactoryBean.class);
            definition.getConstructorArgumentValues().addGenericArgumentValue(type);
            registry.registerBeanDefinition(ClassUtils.getShortNameAsProperty(type), definition);
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    /**
     * Makes the proxy of one repository interface.
     */
    public static class RepositoryFactoryBean implements FactoryBean<Object>, BeanFactoryAware {

        private final Class<?> type;
        private BeanFactory beanFactory;

        public RepositoryFactoryBean(Class<?> type) {
            this.type = type;
        }

        @Override
        public void setBeanFactory(BeanFactory beanFactory) {
            this.beanFactory = beanFactory;
        }

        @Override
        public Object getObject() {
            Class<?> entityType = ResolvableType.forClass(type).as(BPSRepository.class).resolveGeneric(0);
            Class<?> implType = ClassUtils.resolveClassName(type.getName() + "Impl", type.getClassLoader());
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                if (method.getName().equals("getStatefull")) {
                    return beanFactory.getBean(CommonRepository.class)
                            .getStateful(entityType, (Long) args[0], (String[]) args[1]);
                }
                Object impl = beanFactory.getBean(implType);
                Method target = impl.getClass().getMethod(method.getName(), method.getParameterTypes());
                try {
                    return target.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            });
        }

        @Override
        public Class<?> getObjectType() {
            return type;
        }
    }
}
