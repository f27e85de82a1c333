/*
 * Stand-in for the Jetspeed-2 portal around ApsSSOFilter (a host program, not rebuilt).
 * install() sets an engine whose component manager gives a user manager that reads users
 * and their roles from portal-users.properties, and the principal types that the real
 * UserImpl and RoleImpl need. Each is a proxy that answers only the members the filter
 * uses; any other member throws UnsupportedOperationException. As a listener it installs
 * itself when the web application starts.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.apache.jetspeed.Jetspeed;
import org.apache.jetspeed.components.ComponentManager;
import org.apache.jetspeed.engine.Engine;
import org.apache.jetspeed.security.JetspeedPrincipalManagerProvider;
import org.apache.jetspeed.security.JetspeedPrincipalType;
import org.apache.jetspeed.security.SecurityException;
import org.apache.jetspeed.security.User;
import org.apache.jetspeed.security.UserManager;
import org.apache.jetspeed.security.UserSubjectPrincipalImpl;
import org.apache.jetspeed.security.impl.JetspeedPrincipalTypeImpl;
import org.apache.jetspeed.security.impl.RoleImpl;
import org.apache.jetspeed.security.impl.TransientJetspeedPrincipal;
import org.apache.jetspeed.security.impl.UserImpl;

public class PortalStandIn implements ServletContextListener {

    private static final Properties users = new Properties();

    private static final Map<String, JetspeedPrincipalType> types = new HashMap<String, JetspeedPrincipalType>();

    private static UserManager userManager;

    private static ComponentManager componentManager;

    public static synchronized void install() throws IOException, ClassNotFoundException {
        try (InputStream in = PortalStandIn.class.getResourceAsStream("/portal-users.properties")) {
            users.load(in);
        }
        for (Class<?> type : new Class<?>[] {UserImpl.class, RoleImpl.class}) {
            String name = type == UserImpl.class ? "user" : "role";
            JetspeedPrincipalType principalType = new JetspeedPrincipalTypeImpl(name, type.getName(), null);
            types.put(name, principalType);
            types.put(type.getName(), principalType);
        }
        TransientJetspeedPrincipal.setJetspeedPrincipalManagerProvider(proxy(JetspeedPrincipalManagerProvider.class));
        userManager = proxy(UserManager.class);
        componentManager = proxy(ComponentManager.class);
        Jetspeed.setEngine(proxy(Engine.class));
    }

    private static <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer(method, args)));
    }

    private static Object answer(Method method, Object[] args) throws SecurityException {
        String name = method.getName();
        if (name.equals("getComponentManager")) {
            return componentManager;
        } else if (name.equals("getComponent") && args.length == 1 && args[0] == UserManager.class) {
            return userManager;
        } else if (name.equals("getPrincipalType") || name.equals("getPrincipalTypeByClassName")) {
            return types.get(args[0]);
        } else if (name.equals("getUser")) {
            if (!users.containsKey(args[0])) {
                throw new SecurityException(SecurityException.USER_DOES_NOT_EXIST.create(args[0]));
            }
            return new UserImpl((String) args[0]);
        } else if (name.equals("getSubject") && args[0] instanceof User) {
            User user = (User) args[0];
            UserSubjectPrincipalImpl userPrincipal = new UserSubjectPrincipalImpl(user);
            // Unlike the Jetspeed user manager, which also puts the user's groups and credentials
            // into the subject, this subject holds only the user, its subject principal and the
            // roles listed for that user in portal-users.properties, and both credential sets stay
            // empty; an empty role list there gives no role principals.
            Set<Principal> principals = new HashSet<Principal>();
            principals.add(userPrincipal);
            principals.add(user);
            for (String role : StringUtils.split(users.getProperty(user.getName()), ',')) {
                principals.add(new RoleImpl(role.trim()));
            }
            Subject subject = new Subject(false, principals, new HashSet<Object>(), new HashSet<Object>());
            userPrincipal.setSubject(subject);
            return subject;
        }
        throw new UnsupportedOperationException(method.toString());
    }

    public void contextInitialized(ServletContextEvent event) {
        try {
            install();
        } catch (Exception e) {
            throw new IllegalStateException("portal stand-in not installed", e);
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
    }
}
