// Stand-in for the org.valvivia client library (no registry serves it): the JMI layer over the REST connector.
package org.valvivia.base.accessor.jmi.spi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.jdo.JDODataStoreException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;

import org.valvivia.base.persistence.cci.ConfigurableProperty;
import org.valvivia.base.persistence.cci.UnitOfWork;
import org.valvivia.base.resource.Records;
import org.valvivia.base.resource.spi.RestInteractionSpec;
import org.valvivia.base.rest.spi.ConnectionFactoryAdapter;
import org.valvivia.kernel.exception.BasicException;
import org.w3c.spi2.Datatypes;
import org.w3c.spi2.Structures;

/**
 * Its persistence managers give, for an object's path, a proxy of the object's jmi1 interface
 * (the type the server names for that path). Calling an operation of the proxy sends its
 * parameter structure to the server and returns the server's answer as the operation's result
 * structure (org.w3c.spi2.Structures proxies, nested structures and lists of the jmi1 types).
 * A failure is thrown as the BasicException that tells it (HTTP "status", or the wrapped cause).
 */
public final class EntityManagerFactory_1 {

    private EntityManagerFactory_1() {
    }

    /** JDO's factory method: ConnectionFactory is the REST connector's PersistenceManagerFactory. */
    public static PersistenceManagerFactory getPersistenceManagerFactory(Map<?, ?> properties) {
        PersistenceManagerFactory connector = (PersistenceManagerFactory) properties
                .get(ConfigurableProperty.ConnectionFactory.qualifiedName());
        return proxy(PersistenceManagerFactory.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getConnectionFactory":
                    return connector;
                case "getPersistenceManager":
                    return proxy(PersistenceManager.class, new Manager(
                            (ConnectionFactoryAdapter) connector.getConnectionFactory()));
                // Only getConnectionFactory and getPersistenceManager are served here, and any
                // other PersistenceManagerFactory method, such as close or getProperties, throws
                // UnsupportedOperationException, whereas a JDO factory implements the whole
                // interface.
                default:
                    return objectMethod(proxy, method, args);
            }
        });
    }

    public static UnitOfWork unitOfWork(PersistenceManager persistenceManager) {
        return ((Manager) Proxy.getInvocationHandler(persistenceManager)).unitOfWork;
    }

    /** The persistence manager of an object got through getObjectById, else null. */
    public static PersistenceManager getPersistenceManager(Object object) {
        if (object != null && Proxy.isProxyClass(object.getClass())
                && Proxy.getInvocationHandler(object) instanceof RemoteObject) {
            return ((RemoteObject) Proxy.getInvocationHandler(object)).persistenceManager;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return (T) Proxy.newProxyInstance(loader != null ? loader : type.getClassLoader(),
                new Class<?>[]{type}, handler);
    }

    static Object objectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return proxy.getClass().getInterfaces()[0].getName() + "@" + System.identityHashCode(proxy);
            default:
                throw new UnsupportedOperationException(method.toString());
        }
    }

    static final class Manager implements InvocationHandler {
        final UnitOfWork unitOfWork = new UnitOfWork();
        private final ConnectionFactoryAdapter connectionFactory;
        private Interaction interaction;

        Manager(ConnectionFactoryAdapter connectionFactory) {
            this.connectionFactory = connectionFactory;
        }

        synchronized Object execute(String verb, String path, Object input) throws BasicException {
            try {
                if (this.interaction == null) {
                    this.interaction = this.connectionFactory.getConnection().createInteraction();
                }
                return this.interaction.execute(new RestInteractionSpec(verb, path), (MappedRecord) input);
            } catch (ResourceException e) {
                throw e.getCause() instanceof BasicException ? (BasicException) e.getCause()
                        : new BasicException(e.getMessage(), e, Manager.class.getName(), new java.util.HashMap<>());
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only a one-argument getObjectById is served here, and any other PersistenceManager
            // call, such as close or currentTransaction, throws UnsupportedOperationException,
            // unlike a JDO persistence manager, which implements them.
            if (!"getObjectById".equals(method.getName()) || args == null || args.length != 1) {
                return objectMethod(proxy, method, args);
            }
            // xri://@valvivia*org.example.model1/provider/P/segment/S/... -> org.example.model1/provider/P/...
            String path = args[0].toString().replaceFirst("^xri://@[^*]*\\*", "");
            try {
                String type = (String) ((Map<?, ?>) execute("GET", path, null)).get("@type");
                // org:example:model1:Type -> org.example.model1.jmi1.Type
                int i = type.lastIndexOf(':');
                Class<?> jmi1 = Class.forName(type.substring(0, i).replace(':', '.') + ".jmi1." + type.substring(i + 1),
                        true, Thread.currentThread().getContextClassLoader());
                return proxy(jmi1, new RemoteObject((PersistenceManager) proxy, this, path));
            } catch (BasicException | ClassNotFoundException e) {
                throw new JDODataStoreException("getObjectById " + args[0] + " failed", e);
            }
        }
    }

    /** An object of the server: its operations are sent there. */
    static final class RemoteObject implements InvocationHandler {
        final PersistenceManager persistenceManager;
        private final Manager manager;
        private final String path;

        RemoteObject(PersistenceManager persistenceManager, Manager manager, String path) {
            this.persistenceManager = persistenceManager;
            this.manager = manager;
            this.path = path;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only one-argument calls that take a structure are sent to the server; attribute
            // getters and JMI reflective calls such as refMofId throw
            // UnsupportedOperationException here, where a JMI object answers them.
            if (args == null || args.length != 1 || !Structures.isStructureInstance(args[0])) {
                return objectMethod(proxy, method, args);
            }
            Object result = this.manager.execute("POST", this.path + "/" + method.getName(), toRecord(args[0]));
            return fromRecord(method.getReturnType(), method.getGenericReturnType(), result);
        }
    }

    // ---- structures <-> records

    private static Class<?> structureInterface(Class<?> proxyClass) {
        for (Class<?> i : proxyClass.getInterfaces()) {
            if (memberClass(i) != null) {
                return i;
            }
        }
        throw new IllegalArgumentException("no structure: " + proxyClass);
    }

    /** The Member enum of a cci2 structure, which its jmi1 interface extends. */
    private static Class<?> memberClass(Class<?> type) {
        for (Class<?> c : type.getDeclaredClasses()) {
            if (c.isEnum() && "Member".equals(c.getSimpleName())) {
                return c;
            }
        }
        for (Class<?> i : type.getInterfaces()) {
            Class<?> c = memberClass(i);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private static Method getter(Class<?> type, String member) {
        String cap = Character.toUpperCase(member.charAt(0)) + member.substring(1);
        for (String name : new String[]{"get" + cap, "is" + cap, member}) {
            try {
                return type.getMethod(name);
            } catch (NoSuchMethodException e) {
                // next
            }
        }
        throw new IllegalArgumentException("no getter for " + type.getName() + "." + member);
    }

    @SuppressWarnings("unchecked")
    static Object toRecord(Object value) throws Exception {
        if (value != null && Structures.isStructureInstance(value)) {
            Class<?> type = structureInterface(value.getClass());
            MappedRecord record = Records.getRecordFactory().createMappedRecord(type.getName());
            for (Object member : memberClass(type).getEnumConstants()) {
                Object v = getter(type, member.toString()).invoke(value);
                if (v != null) {
                    record.put(member.toString(), toRecord(v));
                }
            }
            return record;
        } else if (value instanceof List) {
            List<Object> list = Records.getRecordFactory().createIndexedRecord("list");
            for (Object e : (List<?>) value) {
                list.add(toRecord(e));
            }
            return list;
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromRecord(Class<?> type, Type genericType, Object value) throws Exception {
        if (value == null) {
            return null;
        } else if (type == String.class) {
            return value.toString();
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == short.class || type == Short.class) {
            return ((Number) value).shortValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == boolean.class || type == Boolean.class) {
            return value;
        } else if (type == BigDecimal.class) {
            return new BigDecimal(value.toString());
        } else if (type == Date.class) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return iso.parse(value.toString());
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        } else if (type == byte[].class) {
            return android.util.Base64.decode(value.toString(), android.util.Base64.DEFAULT);
        } else if (List.class.isAssignableFrom(type)) {
            Type element = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            while (!(element instanceof Class)) {
                element = element instanceof TypeVariable ? ((TypeVariable<?>) element).getBounds()[0]
                        : element instanceof WildcardType ? ((WildcardType) element).getUpperBounds()[0]
                        : ((ParameterizedType) element).getRawType();
            }
            List<Object> list = new ArrayList<>();
            for (Object e : (List<?>) value) {
                list.add(fromRecord((Class<?>) element, element, e));
            }
            return list;
        } else if (type.isInterface()) {
            // a structure: its jmi1 interface
            Class<?> jmi1 = type.getName().contains(".cci2.")
                    ? Class.forName(type.getName().replace(".cci2.", ".jmi1."), true, type.getClassLoader())
                    : type;
            Class<?> memberClass = memberClass(jmi1);
            List<Structures.Member<?>> members = new ArrayList<>();
            if (memberClass != null) {
                Map<?, ?> record = (Map<?, ?>) value;
                for (Object member : memberClass.getEnumConstants()) {
                    if (record.containsKey(member.toString())) {
                        Method getter = getter(jmi1, member.toString());
                        members.add(Datatypes.member((Enum) member, fromRecord(getter.getReturnType(),
                                getter.getGenericReturnType(), record.get(member.toString()))));
                    }
                }
            }
            return Structures.create(jmi1, members);
        }
        throw new IllegalArgumentException("unsupported type " + type);
    }
}
