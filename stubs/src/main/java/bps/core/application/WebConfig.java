package bps.core.application;

import bps.core.web.BPSFileConverter;
import bps.core.web.CurrentUserResolver;
import bps.core.web.EntityConverter;
import bps.core.web.TableArgumentResolver;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.JstlView;

/**
 * Stand-in for the host platform's web layer: JSP views under /WEB-INF/views (a view name's
 * leading or doubled slashes make no difference), the User and Table controller arguments, ids
 * bound as entities and uploads bound as files.
 */
@Configuration
@EnableWebMvc
public class WebConfig implements WebMvcConfigurer {

    @Autowired
    private CurrentUserResolver currentUserResolver;
    @Autowired
    private EntityConverter entityConverter;
    @Autowired
    private BPSFileConverter bpsFileConverter;

    @Bean
    public StandardServletMultipartResolver multipartResolver() {
        return new StandardServletMultipartResolver();
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        InternalResourceViewResolver resolver = new InternalResourceViewResolver("/WEB-INF/views/", ".jsp") {
            @Override
            protected View createView(String viewName, Locale locale) throws Exception {
                boolean special = viewName.startsWith(REDIRECT_URL_PREFIX) || viewName.startsWith(FORWARD_URL_PREFIX);
                return super.createView(special ? viewName : viewName.replaceAll("/+", "/").replaceFirst("^/", ""), locale);
            }
        };
        resolver.setViewClass(JstlView.class);
        registry.viewResolver(resolver);
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(currentUserResolver);
        resolvers.add(new TableArgumentResolver());
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(currentUserResolver);
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        registry.addConverter(entityConverter);
        registry.addConverter(bpsFileConverter);
    }
}
