package bps.core.web;

import java.util.Collections;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the host platform: binds an id given as text to the entity it names; a blank id
 * binds null.
 */
@Component
public class EntityConverter implements ConditionalGenericConverter {

    @Autowired
    private EntityManager em;

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return Collections.singleton(new ConvertiblePair(String.class, Object.class));
    }

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        return targetType.getType().isAnnotationPresent(Entity.class);
    }

    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        String id = source == null ? "" : ((String) source).trim();
        return id.isEmpty() ? null : em.find(targetType.getType(), Long.valueOf(id));
    }
}
