/*
 * Finds the game's networking types at runtime through reflection, registers a receiving path on
 * the client, and sends raw byte arrays to the server through whichever route the loaded platform
 * offers. Registration first tries to build an event-based channel and attach one consumer to it.
 * If that fails, it waits for a registrar event and registers a payload type, a codec proxy and
 * handler proxies instead. Sending tries the event channel, then a payload proxy, then a raw
 * custom packet. The static fields cache what was resolved so later sends can reuse it, and the
 * thread-local hands the bytes being sent to the codec proxy's encode branch on the same thread.
 */
package me.evrevex.purpurac.forge;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import me.evrevex.purpurac.internal.PacketListener;

/**
 * Reflection-based helper for Forge/NeoForge networking.
 */
public class ForgeNetworkingHelper {

    /**
     * Set to true by either registration route once it succeeds, and checked first by
     * registerNetworking so a later call does nothing. It is volatile because
     * registerForgePayloadChannel writes it from an event callback outside the synchronized
     * method.
     */
    private static volatile boolean registered = false;

    /**
     * Assigned only at the end of a successful registerEventNetworkChannel. While it is null,
     * sendPacket skips its first stage.
     */
    private static volatile Object eventChannel = null;  // EventNetworkChannel instance
    /**
     * Built once by ensurePayloadType from a resource location and reused by every payload proxy.
     * The codec proxy also returns it when it decodes.
     */
    private static volatile Object payloadType = null;   // CustomPacketPayload.Type instance
    /**
     * Resolved together with payloadType; createPayloadProxy needs it to be an interface.
     * dispatchPacket also uses it to pick a wrapper constructor.
     */
    private static volatile Class<?> payloadClass = null; // CustomPacketPayload interface
    /**
     * Cached by findSendToServerMethod and invoked with a null receiver in sendPacket. It stays
     * null when no candidate class has a one-argument method with the expected name.
     */
    private static volatile Method sendToServerMethod = null; // static sendToServer method

    // Bytes being sent on the current thread, read back by the codec proxy
    private static final ThreadLocal<byte[]> pendingPayload = new ThreadLocal<>();

    /**
     * Holder for a raw message payload.
     */
    public static class PurpurForgeMessage {
        /**
         * Keeps the caller's array reference as given, with no copy, so later writes to that array
         * show through getData.
         */
        private final byte[] data;
        public PurpurForgeMessage(byte[] data) {
            this.data = data;
        }
        public byte[] getData() {
            return data;
        }
    }

    /**
     * Registers the networking channel.
     * If the event channel route is unavailable and {@code modEventBus} is given,
     * a listener is added to it that registers the payload channel.
     */
    public static synchronized void registerNetworking(Object modEventBus, PacketListener listener) {
        // A second call returns here only after a route has set the flag. The payload route sets
        // it later, from an event, so calls made before that event runs go through the whole
        // sequence again.
        if (registered) return;
        // Prints a log line whose text comes from decodeString.
        System.out.println(decodeString("", -992475591));

        // Resolve the payload type and interface
        ensurePayloadType(listener);

        // Try the EventNetworkChannel route first
        boolean eventChannelRegistered = false;
        // Exceptions thrown during the attempt are logged and swallowed, so the fallback below
        // still runs when this route throws.
        try {
            if (registerEventNetworkChannel(listener)) {
                registered = true;
                eventChannelRegistered = true;
                System.out.println(decodeString("", 28364951));
                // The event-bus subscription is set up after a successful channel registration as
                // well, so registerChannel still runs on the bus events.
                subscribeToEventBus();
            }
        } catch (Throwable t) {
            System.err.println("[PurpurAC-Client] EventNetworkChannel registration skipped/failed: " + t.getMessage());
        }

        // In this branch registered stays false until registerForgePayloadChannel succeeds inside
        // the listener added below.
        if (!eventChannelRegistered) {
            if (modEventBus != null) {
                // The event object delivered to the consumer is passed to
                // registerForgePayloadChannel as the registrar, so that method looks up its
                // channel getter on the event's own class.
                subscribeWithAddListener(modEventBus, decodeString("", -1597029241), evtObj -> registerForgePayloadChannel(evtObj, listener));
            }
            // Runs whether or not a mod event bus was supplied.
            subscribeToEventBus();
        }
    }

    /**
     * Lazily resolve the CustomPacketPayload.Type instance, the matching
     * CustomPacketPayload interface class and the static sendToServer method.
     */
    private static synchronized void ensurePayloadType(PacketListener listener) {
        // A resolved type short-circuits every later call. A failed attempt leaves the field null,
        // so the next caller retries the whole lookup. Both this method and registerNetworking
        // lock the class monitor, so the nested call from registerNetworking re-enters the lock
        // without blocking.
        if (payloadType != null) return;
        try {
            // Returning here, or just below when the id cannot be built, also skips the
            // payloadClass and sendToServer lookups further down.
            Class<?> resourceLocationClass = findResourceLocationClass();
            if (resourceLocationClass == null) return;

            Object payloadId = createResourceLocation(resourceLocationClass, decodeString("", 4156475), decodeString("", 661376717));
            if (payloadId == null) return;

            // Resolve the Type class and create the Type object
            Class<?> typeClass = null;
            String[] possibleTypeClasses = {
                decodeString("", -615671725),
                decodeString("", 1827065857),
                decodeString("", 1182487193)
            };
            // The first candidate that loads wins, even if later names would also load.
            for (String cn : possibleTypeClasses) {
                try {
                    typeClass = Class.forName(cn);
                    break;
                } catch (Throwable ignored) {}
            }

            // Re-checked because another path may have set payloadType after the early return at
            // the top.
            if (typeClass != null && payloadType == null) {
                // Find the constructor that takes the resource location
                Constructor<?> typeConstructor = null;
                // A constructor counts as a match only if its single parameter accepts the runtime
                // class of the id built above.
                for (Constructor<?> c : typeClass.getConstructors()) {
                    if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isAssignableFrom(payloadId.getClass())) {
                        typeConstructor = c;
                        break;
                    }
                }
                // Fallback to first available constructor if not found
                if (typeConstructor == null && typeClass.getConstructors().length > 0) {
                    // This first public constructor may take a different number of parameters than
                    // one. In that case newInstance below throws, and the outer catch logs it,
                    // leaving payloadType null and skipping the rest of the method.
                    typeConstructor = typeClass.getConstructors()[0];
                }

                if (typeConstructor != null) {
                    typeConstructor.setAccessible(true);
                    payloadType = typeConstructor.newInstance(payloadId);
                    System.out.println("[PurpurAC-Client] Resolved CustomPacketPayload.Type: " + payloadType);
                }
            }

            // Resolve the CustomPacketPayload interface class
            if (payloadClass == null && typeClass != null) {
                // When the Type class is nested inside the payload interface, its declaring class
                // is that interface, so no lookup by name is needed.
                Class<?> resolvedPayloadClass = typeClass.getDeclaringClass();
                // The named candidates are tried only when the declaring class is missing or is
                // not an interface. Among them, the first one that loads and is an interface is
                // taken.
                if (resolvedPayloadClass == null || !resolvedPayloadClass.isInterface()) {
                    String[] possiblePayloadClasses = {
                        decodeString("", -1889035133),
                        decodeString("", 714202517),
                        decodeString("", -591688163)
                    };
                    for (String cn : possiblePayloadClasses) {
                        try {
                            Class<?> c = Class.forName(cn);
                            if (c.isInterface()) {
                                resolvedPayloadClass = c;
                                break;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
                // This may store null when no interface was found. The early return at the top
                // only checks payloadType, so once the type exists this branch is not reached
                // again.
                payloadClass = resolvedPayloadClass;
            }

            // Resolve the static sendToServer method
            findSendToServerMethod();
        } catch (Throwable t) {
            System.err.println("[PurpurAC-Client] Error in ensurePayloadTypeAndHandlers: " + t.getMessage());
        }
    }

    /**
     * Finds and caches the one-argument static method used to send a payload to the server.
     */
    private static void findSendToServerMethod() {
        // The lookup runs only until a method is found; after that the cached method is reused for
        // the life of the class.
        if (sendToServerMethod != null) return;
        String[] possibleClasses = {
            decodeString("", 1511140857),
            decodeString("", -1039430105)
        };
        for (String cn : possibleClasses) {
            try {
                Class<?> distCls = Class.forName(cn);
                // getMethods lists public methods, inherited ones included. The first one-argument
                // method with the expected name is cached, with no check on its parameter type or
                // on whether it is static.
                for (Method m : distCls.getMethods()) {
                    if (m.getName().equals(decodeString("", -1105420533)) && m.getParameterCount() == 1) {
                        m.setAccessible(true);
                        sendToServerMethod = m;
                        // Returns as soon as one is found, so the second candidate class is not
                        // examined.
                        return;
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Get the resolved CustomPacketPayload.Type instance.
     */
    static Object getPayloadType() {
        // Sending reaches this through sendPacket and through PayloadProxyHandler. A null listener
        // is passed because the resolution uses only class lookups and never the listener.
        if (payloadType != null) return payloadType;
        // Trigger ensurePayloadType by passing null listener (just wants infrastructure)
        ensurePayloadType(null);
        return payloadType;
    }

    /**
     * Subscribe a Consumer to a Forge event, trying the addListener variants in turn.
     */
    private static void subscribeWithAddListener(Object registrar, String eventClassName, Consumer<Object> consumer) {
        // A null registrar or consumer returns at once, so nothing is subscribed.
        if (registrar == null || consumer == null) return;
        try {
            // When this class cannot be loaded, the ClassNotFoundException catch at the end ends
            // the method silently.
            Class<?> eventClass = Class.forName(eventClassName);

            // Try addListener(Class<T>, Consumer<T>)
            for (Method m : registrar.getClass().getMethods()) {
                if (m.getName().equals(decodeString("", -85765671)) && m.getParameterCount() == 2) {
                    Class<?>[] types = m.getParameterTypes();
                    // The first parameter must be exactly Class, and the second must be Consumer
                    // or a subtype of it.
                    if (types[0] == Class.class && Consumer.class.isAssignableFrom(types[1])) {
                        try {
                            m.setAccessible(true);
                            m.invoke(registrar, eventClass, consumer);
                            System.out.println("[PurpurAC-Client] Forge subscribed to " 
                                + eventClass.getSimpleName() + " via addListener(Class, Consumer)");
                            return;
                        } catch (Throwable t) {
                            // A failure is logged and the loop continues, so another overload with
                            // the same shape may still succeed.
                            System.err.println("[PurpurAC-Client] Forge addListener(Class, Consumer) failed for " 
                                + eventClassName + ": " + t.getMessage());
                        }
                    }
                }
            }

            // Try addListener(EventPriority, boolean, Class<T>, Consumer<T>)
            for (Method m : registrar.getClass().getMethods()) {
                if (m.getName().equals(decodeString("", -85765671)) && m.getParameterCount() == 4) {
                    Class<?>[] types = m.getParameterTypes();
                    // Here the Class and Consumer are expected in the third and fourth positions.
                    // The first two are filled with a priority constant and a boolean.
                    if (types[2] == Class.class && Consumer.class.isAssignableFrom(types[3])) {
                        try {
                            // Look up the priority enum constant
                            Object priority = null;
                            try {
                                Class<?> priorityClass = Class.forName(decodeString("", -737934615));
                                // The constant is looked up by name in a priority enum class,
                                // which is also loaded by name. If either is missing, priority
                                // stays null and this overload is skipped.
                                priority = Enum.valueOf((Class<Enum>) priorityClass, decodeString("", 771194963));
                            } catch (Throwable ignored) {}

                            if (priority != null) {
                                m.setAccessible(true);
                                // The boolean argument is passed as false. Exceptions from this
                                // invoke are swallowed without a log line.
                                m.invoke(registrar, priority, false, eventClass, consumer);
                                System.out.println("[PurpurAC-Client] Forge subscribed to " 
                                    + eventClass.getSimpleName() + " via addListener(EventPriority, boolean, Class, Consumer)");
                                return;
                            }
                        } catch (Throwable t) {}
                    }
                }
            }

            // Try to find a simple Consumer-based addListener (last resort)
            for (Method m : registrar.getClass().getMethods()) {
                // In this last resort, only the consumer is passed and the event class is never
                // given to the registrar, so the registrar alone decides which events reach the
                // consumer.
                if (m.getName().equals(decodeString("", -85765671)) && m.getParameterCount() == 1) {
                    try {
                        m.setAccessible(true);
                        m.invoke(registrar, consumer);
                        System.out.println("[PurpurAC-Client] Forge subscribed to " 
                            + eventClass.getSimpleName() + " via addListener(Consumer)");
                        return;
                    } catch (Throwable ignored) {}
                }
            }

        } catch (ClassNotFoundException ignored) {
            // Event not present on this platform
        } catch (Throwable t) {
            // Any other failure, such as a linkage error while loading the event class, is logged
            // rather than thrown.
            System.err.println("[PurpurAC-Client] Forge error registering listener for " + eventClassName + ": " + t.getMessage());
        }
    }

    /**
     * Try to create an EventNetworkChannel and register the receiving handler on it.
     */
    @SuppressWarnings("unchecked")
    private static boolean registerEventNetworkChannel(final PacketListener listener) {
        // The channel is built through a builder first and through a static four-argument factory
        // second. A handler is then attached. The method returns true only when that handler was
        // attached, and only then does it store the channel.
        try {
            Class<?> resourceLocationClass = findResourceLocationClass();
            if (resourceLocationClass == null) return false;

            // Builds the channel's id. Without a resource location class or a buildable id, the
            // method reports failure at once.
            Object channelId = createResourceLocation(resourceLocationClass, decodeString("", 1798813099), decodeString("", 1281562461));
            if (channelId == null) return false;

            Object channel = null;

            // Builder factory
            Object builder = null;
            try {
                Class<?> factoryClass = Class.forName(decodeString("", -1600838745));
                Method factoryMethod = null;
                try {
                    // getMethod needs exact parameter types, so the first lookup matches only a
                    // factory declared with the id's runtime class. The second lookup accepts a
                    // String parameter instead.
                    factoryMethod = factoryClass.getMethod(decodeString("", -1382359075), channelId.getClass());
                } catch (Throwable e) {
                    try {
                        factoryMethod = factoryClass.getMethod(decodeString("", -1382359075), String.class);
                    } catch (Throwable ignored) {}
                }
                if (factoryMethod != null) {
                    // A String factory receives a separate decoded name, not the id object.
                    if (factoryMethod.getParameterTypes()[0] == String.class) {
                        builder = factoryMethod.invoke(null, decodeString("", -1257870091));
                    } else {
                        builder = factoryMethod.invoke(null, channelId);
                    }
                }

                if (builder != null) {
                    // Optional no-argument builder step
                    try {
                        // The optional step is applied only when a public no-argument method with
                        // that name exists, and the builder is replaced by its result.
                        Method stepMethod = builder.getClass().getMethod(decodeString("", 444604417));
                        builder = stepMethod.invoke(builder);
                    } catch (Throwable ignored) {}

                    // Version setting, taking either an int or a Supplier
                    Method[] methods = builder.getClass().getMethods();
                    // Each matching one-argument method is invoked in turn, and builder is
                    // replaced by each result. A later match therefore runs on the object returned
                    // by the earlier one, even though the method list was taken from the original
                    // builder.
                    for (Method m : methods) {
                        if (m.getName().equals(decodeString("", -1783119493)) && m.getParameterCount() == 1) {
                            if (m.getParameterTypes()[0] == int.class) {
                                // An int-typed version setter receives 1, and a Supplier-typed one
                                // receives a Supplier that returns a decoded string.
                                builder = m.invoke(builder, 1);
                            } else if (m.getParameterTypes()[0] == java.util.function.Supplier.class) {
                                builder = m.invoke(builder, (java.util.function.Supplier<String>) () -> decodeString("", 1773879481));
                            }
                        }
                    }

                    // If the finishing method is missing, getMethod throws. The catch below leaves
                    // channel null, and the static factory is tried next.
                    Method finishMethod = builder.getClass().getMethod(decodeString("", -1189982677));
                    channel = finishMethod.invoke(builder);
                }
            } catch (Throwable ignored) {}

            // Fallback to a static four-argument factory
            if (channel == null) {
                try {
                    Class<?> fallbackFactoryClass = Class.forName(decodeString("", -1559888951));
                    for (Method m : fallbackFactoryClass.getMethods()) {
                        if (m.getName().equals(decodeString("", -860665875)) && m.getParameterCount() == 4) {
                            Supplier<String> versionSupplier = () -> decodeString("", 1773879481);
                            // Both predicates return true for every input, so any version string
                            // passes them.
                            Predicate<String> firstPredicate = s -> true;
                            Predicate<String> secondPredicate = s -> true;
                            // The first four-parameter method with the expected name is invoked
                            // with the id, the version supplier and both predicates, and the loop
                            // stops after it.
                            channel = m.invoke(null, channelId, versionSupplier, firstPredicate, secondPredicate);
                            break;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            if (channel == null) return false;

            // Register the packet handler (receiving)
            boolean handlerSet = false;
            // One consumer instance is shared by the channel and the bus registration below. Both
            // routes therefore funnel into handleCustomPayload, which filters by channel id.
            Consumer<Object> packetHandler = (event) -> {
                handleCustomPayload(event, listener);
            };

            for (Method m : channel.getClass().getMethods()) {
                // Only the first one-argument method with this name is used. If its invoke throws,
                // the outer catch logs it and the method returns false.
                if (m.getName().equals(decodeString("", 2132706313)) && m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    m.invoke(channel, packetHandler);
                    handlerSet = true;
                    System.out.println(decodeString("", 75741867));
                    break;
                }
            }

            // The bus registration is attempted only after the channel accepted the handler, and
            // its failure does not affect the result.
            if (handlerSet) {
                try {
                    Class<?> busHolderClass = Class.forName(decodeString("", 1933696229));
                    // The bus comes from a public static field read with a null receiver.
                    Object eventBus = busHolderClass.getField(decodeString("", 1259967233)).get(null);
                    if (eventBus != null) {
                        for (Method m : eventBus.getClass().getMethods()) {
                            if (m.getName().equals(decodeString("", 2132706313)) && m.getParameterCount() == 1) {
                                m.setAccessible(true);
                                m.invoke(eventBus, packetHandler);
                                System.out.println(decodeString("", -1681495177));
                                break;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // Ignore if the second registration fails
                }
                // Stored only on success, which is what switches sendPacket to its first stage.
                eventChannel = channel;
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            System.err.println("[PurpurAC-Client] Failed to register EventNetworkChannel: " + t.getMessage());
            return false;
        }
    }

    /**
     * Handles a custom payload event from the event channel.
     */
    private static void handleCustomPayload(Object event, PacketListener listener) {
        // A null event returns before anything else. Every reflective step below is wrapped
        // separately, so a missing getter falls through to the next source instead of aborting.
        if (event == null) return;
        try {
            // Read the event's channel id
            String eventIdStr = "";
            // If the id getter is missing or returns null, the id stays empty, and the filter
            // below lets the event through.
            try {
                Method idGetter = event.getClass().getMethod(decodeString("", 1187657955));
                Object id = idGetter.invoke(event);
                if (id != null) {
                    eventIdStr = id.toString();
                }
            } catch (Throwable ignored) {}

            // Skip events for other channels
            if (!eventIdStr.isEmpty() && !decodeString("", -190700201).equals(eventIdStr)) {
                if (!eventIdStr.endsWith(decodeString("", -190700201))) return;
            }

            // Extract payload bytes
            byte[] bytes = null;

            // Read from a buffer getter
            try {
                Method payloadGetter = event.getClass().getMethod(decodeString("", 757707003));
                Object payload = payloadGetter.invoke(event);
                if (payload != null) {
                    // readBytes returns an empty array on failure, so the length check below still
                    // moves on to the next source.
                    bytes = readBytes(payload);
                }
            } catch (Throwable ignored) {}

            // Extract from a message getter
            if (bytes == null || bytes.length == 0) {
                try {
                    // Tried only when the buffer getter gave nothing. extractBytes understands
                    // payload proxies as well as objects with byte-array getters.
                    Method messageGetter = event.getClass().getMethod(decodeString("", 28262705));
                    Object message = messageGetter.invoke(event);
                    if (message != null) {
                        bytes = extractBytes(message);
                    }
                } catch (Throwable ignored) {}
            }

            // Read from the buffer of the event context
            if (bytes == null || bytes.length == 0) {
                try {
                    // The third source reads the buffer from the event's context object, using the
                    // same getter name as the first source.
                    Method contextGetter = event.getClass().getMethod(decodeString("", -374369225));
                    Object context = contextGetter.invoke(event);
                    if (context != null) {
                        Method innerGetter = context.getClass().getMethod(decodeString("", 757707003));
                        Object buf = innerGetter.invoke(context);
                        if (buf != null) {
                            bytes = readBytes(buf);
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // The listener is called only with at least one byte. An event whose sources all come
            // back empty still reaches the flag step below.
            if (bytes != null && bytes.length > 0) {
                final byte[] finalBytes = bytes;
                
                // Hand the listener call to the context's Runnable-taking method when available
                boolean enqueued = false;
                try {
                    Method contextGetter = event.getClass().getMethod(decodeString("", -374369225));
                    Object context = contextGetter.invoke(event);
                    if (context != null) {
                        try {
                            // If the context has a method that takes a Runnable, the listener call
                            // is handed to it and runs whenever the context runs it, not
                            // necessarily now.
                            Method scheduleMethod = context.getClass().getMethod(decodeString("", 1082641535), Runnable.class);
                            scheduleMethod.invoke(context, (Runnable) () -> {
                                listener.handlePacket(finalBytes);
                            });
                            enqueued = true;
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}

                // Without such a method, the listener runs synchronously on the thread that
                // delivered the event. Any exception it throws reaches the outer catch and is
                // logged.
                if (!enqueued) {
                    listener.handlePacket(finalBytes);
                }
            }

            // Set the boolean flag on the event context
            try {
                Method contextGetter = event.getClass().getMethod(decodeString("", -374369225));
                Object context = contextGetter.invoke(event);
                if (context != null) {
                    Method flagSetter = context.getClass().getMethod(decodeString("", -113993063), boolean.class);
                    flagSetter.invoke(context, true);
                }
            } catch (Throwable ignored) {}

        } catch (Throwable t) {
            System.err.println("[PurpurAC-Client] Error handling Forge custom payload event: " + t.getMessage());
        }
    }

    /**
     * Registers the payload on a channel obtained from the registrar event.
     */
    private static void registerForgePayloadChannel(final Object registrar, final PacketListener listener) {
        // Called from the listener registered in registerNetworking, with the event object as the
        // registrar. It gets a channel from that event, builds a codec proxy and handler proxies
        // around the cached payload type, and tries registration methods until one accepts them.
        try {
            System.out.println(decodeString("", -1134448853));
            
            // Find the method that returns the channel object
            Method getterMethod = null;
            // The first public method with the expected name and zero or one parameters is taken.
            // A one-parameter getter receives a decoded string.
            for (Method m : registrar.getClass().getMethods()) {
                if (m.getName().equals(decodeString("", -1317596265)) && (m.getParameterCount() == 1 || m.getParameterCount() == 0)) {
                    getterMethod = m;
                    break;
                }
            }

            if (getterMethod != null) {
                getterMethod.setAccessible(true);
                // If this returns null, the unwrap step's exception is swallowed, but the codec
                // search below throws and is logged by the outer catch.
                Object channel = getterMethod.getParameterCount() == 1 
                    ? getterMethod.invoke(registrar, decodeString("", 1039639709)) 
                    : getterMethod.invoke(registrar);

                // Unwrap via a no-argument method if present
                try {
                    for (Method m : channel.getClass().getMethods()) {
                        // Only the first no-argument method with this name is tried, and a null
                        // result keeps the original channel.
                        if (m.getName().equals(decodeString("", 1279275319)) && m.getParameterCount() == 0) {
                            m.setAccessible(true);
                            Object ch = m.invoke(channel);
                            if (ch != null) {
                                channel = ch;
                                System.out.println(decodeString("", -1484790787));
                            }
                            break;
                        }
                    }
                } catch (Throwable ignored) {}

                // Resolve the payload type and interface
                ensurePayloadType(listener);
                // Without a resolved type and interface there is nothing to register, so the
                // method returns without logging.
                if (payloadType == null || payloadClass == null) return;

                // These locals freeze the current values for the proxies below, so the codec keeps
                // the type and interface it was built with even if the fields change later.
                Object ptInstance = payloadType;
                Class<?> resolvedPayloadClass = payloadClass;

                // Find the codec interface from a registration method's second parameter
                Class<?> codecInterface = null;
                for (Method m : channel.getClass().getMethods()) {
                    // Scans methods whose names start with either decoded prefix and take at least
                    // two parameters. The first one whose second parameter is an interface
                    // supplies the codec interface.
                    if ((m.getName().startsWith(decodeString("", 442813267)) || m.getName().startsWith(decodeString("", 1239276321))) && m.getParameterCount() >= 2) {
                        Class<?> p1 = m.getParameterTypes()[1];
                        if (p1.isInterface()) {
                            codecInterface = p1;
                            break;
                        }
                    }
                }
                // A named interface is used only when no registration method exposed one. If it
                // also fails to load, the method returns.
                if (codecInterface == null) {
                    try {
                        codecInterface = Class.forName(decodeString("", 393055947));
                    } catch (Throwable ignored) {}
                }

                if (codecInterface == null) return;

                // Create the codec proxy
                Object codecProxy = Proxy.newProxyInstance(
                        codecInterface.getClassLoader(),
                        new Class<?>[] { codecInterface },
                        (proxy, methodCalled, methodArgs) -> {
                            // Calls to methods declared by Object are answered locally: one name
                            // returns a fixed label, one returns the identity hash, and one
                            // compares the argument with the proxy by identity.
                            if (methodCalled.getDeclaringClass() == Object.class) {
                                String name = methodCalled.getName();
                                if (name.equals(decodeString("", -1633076479))) return decodeString("", 2064946535);
                                if (name.equals(decodeString("", 1781075323))) return System.identityHashCode(proxy);
                                if (name.equals(decodeString("", -110451705))) return methodArgs != null && methodArgs.length > 0 && methodArgs[0] == proxy;
                            }
                            // Default interface methods run their own bodies through the JDK, so
                            // the proxy's logic is only needed for abstract methods.
                            if (methodCalled.isDefault()) return InvocationHandler.invokeDefault(proxy, methodCalled, methodArgs);

                            String name = methodCalled.getName();

                            // Encode: buffer first, message second
                            if ((methodArgs != null && methodArgs.length == 2 && methodCalled.getReturnType() == Void.TYPE) ||
                                    name.equals(decodeString("", -534369357)) || name.startsWith(decodeString("", 350109515))) {
                                Object buf = methodArgs[0];
                                byte[] payload = null;
                                if (methodArgs.length > 1 && methodArgs[1] != null) {
                                    // For a payload proxy, extractBytes returns the proxy's stored
                                    // bytes. The thread-local below covers messages whose bytes
                                    // cannot be extracted, as long as the call runs on the thread
                                    // that is inside sendPacket.
                                    payload = extractBytes(methodArgs[1]);
                                }
                                if (payload == null) {
                                    payload = pendingPayload.get();
                                }
                                if (payload != null) writeBytes(buf, payload);
                            }
                            // Decode: single buffer argument
                            else if ((methodArgs != null && methodArgs.length == 1 && methodCalled.getReturnType() != Void.TYPE) ||
                                    name.equals(decodeString("", 1370473979))) {
                                byte[] bytes = readBytes(methodArgs[0]);
                                System.out.println("[PurpurAC-Client] Forge codec decoded " + bytes.length + " bytes on purpurac:main");
                                return createPayloadProxy(resolvedPayloadClass, ptInstance, bytes);
                            }

                            // Calls that fit neither shape return null.
                            return null;
                        }
                );

                // Create the handler proxies
                Class<?> handlerInterface = null;
                String[] possibleHandlerClasses = {
                    decodeString("", -924968563),
                    decodeString("", -525285059)
                };
                // The first handler class that loads is used for both proxies. If none loads, both
                // stay null and no registration shape below is attempted.
                for (String cn : possibleHandlerClasses) {
                    try {
                        handlerInterface = Class.forName(cn);
                        break;
                    } catch (Throwable ignored) {}
                }

                Object inboundHandlerProxy = null;
                Object outboundHandlerProxy = null;

                if (handlerInterface != null) {
                    // Invoked when a message arrives: the first argument is treated as the
                    // message, and non-empty bytes go straight to the listener on the calling
                    // thread.
                    inboundHandlerProxy = Proxy.newProxyInstance(
                            handlerInterface.getClassLoader(),
                            new Class<?>[] { handlerInterface },
                            (proxy, methodCalled, methodArgs) -> {
                                if (methodCalled.getDeclaringClass() == Object.class) {
                                    if (methodCalled.getName().equals(decodeString("", -1633076479))) return decodeString("", 1477142003);
                                    if (methodCalled.getName().equals(decodeString("", 1781075323))) return System.identityHashCode(proxy);
                                    if (methodCalled.getName().equals(decodeString("", -110451705))) return methodArgs != null && methodArgs.length > 0 && methodArgs[0] == proxy;
                                }
                                if (methodCalled.isDefault()) return InvocationHandler.invokeDefault(proxy, methodCalled, methodArgs);

                                // Received message from server
                                if (methodArgs != null && methodArgs.length > 0) {
                                    Object message = methodArgs[0];
                                    byte[] bytes = extractBytes(message);
                                    if (bytes != null && bytes.length > 0) {
                                        System.out.println("[PurpurAC-Client] Forge received packet on purpurac:main (" + bytes.length + " bytes), handling...");
                                        listener.handlePacket(bytes);
                                    }
                                }
                                return null;
                            }
                    );

                    // Every call on the outbound proxy returns null, so it only fills the outbound
                    // slot of the registration methods.
                    outboundHandlerProxy = Proxy.newProxyInstance(
                            handlerInterface.getClassLoader(),
                            new Class<?>[] { handlerInterface },
                            (proxy, methodCalled, methodArgs) -> null
                    );
                }

                // Register the channel (invoke reflectively)
                boolean success = false;
                // Four method names are tried in this order. Within each name every public method
                // is scanned, and the first successful invoke ends both loops.
                String[] possibleRegisterMethods = { decodeString("", 2023942109), decodeString("", 75497903), decodeString("", 442813267), decodeString("", 1239276321) };
                
                for (String methodName : possibleRegisterMethods) {
                    for (Method m : channel.getClass().getMethods()) {
                        if (m.getName().equals(methodName)) {
                            m.setAccessible(true);
                            Class<?>[] pTypes = m.getParameterTypes();

                            // 3-argument registration: (type, codec, handler)
                            if (pTypes.length == 3 && inboundHandlerProxy != null) {
                                Class<?> handlerConsumerType = pTypes[2];
                                if (handlerConsumerType.isInterface()) {
                                    try {
                                        // Pass the handler proxy directly
                                        m.invoke(channel, ptInstance, codecProxy, inboundHandlerProxy);
                                        success = true;
                                        System.out.println("[PurpurAC-Client] Registered Forge purpurac:main via " + methodName + "(Handler)");
                                        break;
                                    } catch (Throwable t) {}
                                } else {
                                    // Not an interface: build it from the inbound and outbound handlers
                                    try {
                                        // For a class-typed third parameter, the first public
                                        // constructor with two parameters is fed the inbound and
                                        // outbound proxies. Its result is passed as the handler.
                                        Constructor<?> directionalHandlerConstructor = null;
                                        for (Constructor<?> constructor : handlerConsumerType.getConstructors()) {
                                            if (constructor.getParameterCount() == 2) {
                                                directionalHandlerConstructor = constructor;
                                                break;
                                            }
                                        }
                                        if (directionalHandlerConstructor != null) {
                                            directionalHandlerConstructor.setAccessible(true);
                                            Object directionalHandlerInstance = directionalHandlerConstructor.newInstance(inboundHandlerProxy, outboundHandlerProxy);
                                            m.invoke(channel, ptInstance, codecProxy, directionalHandlerInstance);
                                            success = true;
                                            System.out.println("[PurpurAC-Client] Registered Forge purpurac:main via " + methodName + "(Directional)");
                                            break;
                                        }
                                    } catch (Throwable ignored) {}
                                }
                            }
                            // 4-argument registration: (type, codec, inbound, outbound)
                            else if (pTypes.length == 4 && inboundHandlerProxy != null) {
                                try {
                                    m.invoke(channel, ptInstance, codecProxy, inboundHandlerProxy, outboundHandlerProxy);
                                    success = true;
                                    System.out.println("[PurpurAC-Client] Registered Forge purpurac:main via 4-arg " + methodName);
                                    break;
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                    if (success) break;
                }

                // Only a successful invoke sets registered. A silent failure of every candidate
                // leaves it false, so registerNetworking will try again on its next call.
                if (success) {
                    registered = true;
                    System.out.println(decodeString("", 1577392217));
                }
            }
        } catch (Throwable t) {
            System.err.println("[PurpurAC-Client] Failed to register Forge payload: " + t.getMessage());
        }
    }

    /**
     * Subscribes a handler that calls registerChannel().
     */
    private static void subscribeToEventBus() {
        // Every event this consumer receives triggers a registerChannel call with the same decoded
        // channel name.
        Consumer<Object> eventHandler = (event) -> {
            System.out.println(decodeString("", -1060953633));
            registerChannel(decodeString("", -888883401));
        };

        String[] eventBusNames = {
            decodeString("", 1005849967),
            decodeString("", 555467279)
        };
        // Two candidate holder classes are tried, each through a public static field. The first
        // bus that has a one-argument method with the expected name gets the consumer, and the
        // method returns there.
        for (String busName : eventBusNames) {
            try {
                Object staticBus = Class.forName(busName).getField(decodeString("", -1136108141)).get(null);
                if (staticBus != null) {
                    for (Method m : staticBus.getClass().getMethods()) {
                        if (m.getName().equals(decodeString("", -2008069477)) && m.getParameterCount() == 1) {
                            m.setAccessible(true);
                            m.invoke(staticBus, eventHandler);
                            System.out.println("[PurpurAC-Client] Subscribed to " + busName + " via static BUS field.");
                            return;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Reached only when neither static field yielded a usable bus. The consumer is then added
        // to another bus through subscribeWithAddListener, under the first candidate event name.
        try {
            Object modBus = Class.forName(decodeString("", 2064328177))
                .getField(decodeString("", -167824235)).get(null);
            if (modBus != null) {
                 subscribeWithAddListener(modBus, decodeString("", 1005849967), eventHandler);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Registers the given channel with the client connection.
     */
    public static void registerChannel(String channel) {
        // Three routes are tried in order: a static list-manager method, a registration packet
        // sent over the connection, and the channel name sent as a raw payload. The first to
        // succeed returns.
        try {
            // Try ChannelListManager.addChannels(connection) or addChannels(connection, Collection)
            try {
                Class<?> listManager = Class.forName(decodeString("", -2100092281));
                Class<?> resourceLocationClass = findResourceLocationClass();
                // Builds the id from the combined channel string. When no resource location class
                // loads, it is left null, and only the one-argument form below can be used.
                Object channelLoc = (resourceLocationClass != null) ? createResourceLocation(resourceLocationClass, channel) : null;
                Object clientConnection = getClientConnection();
                
                if (clientConnection != null) {
                    for (Method m : listManager.getMethods()) {
                        // Only static methods with the expected name are considered. An exception
                        // thrown by the one-argument invoke is not caught locally, so it ends this
                        // whole route through the surrounding catch.
                        if (m.getName().equals(decodeString("", -851110695)) && java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                            Class<?>[] pTypes = m.getParameterTypes();
                            if (pTypes.length == 1 && pTypes[0].isAssignableFrom(clientConnection.getClass())) {
                                m.invoke(null, clientConnection);
                                System.out.println(decodeString("", 806382473));
                                return;
                            }
                            // The two-argument form gets the connection and a one-element
                            // collection holding the id. A failure here moves on to the next
                            // method.
                            if (pTypes.length == 2 && pTypes[0].isAssignableFrom(clientConnection.getClass()) && channelLoc != null) {
                                try {
                                    m.invoke(null, clientConnection, Collections.singleton(channelLoc));
                                    System.out.println("[PurpurAC-Client] Registered channel " + channel + " via ChannelListManager.addChannels(connection, Collection)");
                                    return;
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}

            // Build a registration packet and send it over the connection
            String[] possiblePacketClasses = {
                decodeString("", -717555319),
                decodeString("", 1103427251)
            };

            // Only a missing class is skipped locally. Any other exception from this loop,
            // including one from setAccessible, which sits outside the inner try, reaches the
            // outer catch and ends registerChannel without the raw fallback.
            for (String className : possiblePacketClasses) {
                try {
                    Class<?> cls = Class.forName(className);
                    Class<?> resourceLocationClass = findResourceLocationClass();
                    Object channelLoc = (resourceLocationClass != null) ? createResourceLocation(resourceLocationClass, channel) : null;

                    Object packetInstance = null;

                    for (Constructor<?> c : cls.getConstructors()) {
                        if (c.getParameterCount() == 1) {
                            Class<?> p0 = c.getParameterTypes()[0];
                            c.setAccessible(true);

                            try {
                                // isAssignableFrom(Set.class) is true for Set and for its
                                // supertypes such as Collection or Object. An Object-typed
                                // constructor therefore receives a one-element set rather than the
                                // plain string.
                                if (p0.isAssignableFrom(Set.class) && channelLoc != null) {
                                    Set<Object> channelLocs = Collections.singleton(channelLoc);
                                    packetInstance = c.newInstance(channelLocs);
                                    break;
                                } else if (p0.isAssignableFrom(Set.class)) {
                                    Set<Object> channelStrings = Collections.singleton(channel);
                                    packetInstance = c.newInstance(channelStrings);
                                    break;
                                } else if (channelLoc != null && p0.isAssignableFrom(channelLoc.getClass())) {
                                    packetInstance = c.newInstance(channelLoc);
                                    break;
                                } else if (p0 == String.class) {
                                    packetInstance = c.newInstance(channel);
                                    break;
                                }
                            } catch (Throwable ignored) {}
                        }
                    }

                    // A packet is only counted as sent when sendViaConnection reports that a send
                    // method was invoked. Otherwise the next candidate class is tried.
                    if (packetInstance != null && sendViaConnection(packetInstance)) {
                        return;
                    }
                } catch (ClassNotFoundException ignored) {
                    continue;
                }
            }

            // Fallback: send the channel name as a raw payload
            byte[] payloadBytes = (channel + "").getBytes(StandardCharsets.UTF_8);
            // The raw fallback sends on a decoded channel name of its own, not on the channel
            // parameter, with the parameter's UTF-8 bytes as the body. Its result is ignored.
            sendThroughChannel(decodeString("", -743590851), payloadBytes);
        } catch (Throwable t) {
            // Ignore
        }
    }

    /**
     * Send bytes through a named channel reflectively.
     */
    private static boolean sendThroughChannel(String channelName, byte[] data) {
        // Builds an id from the combined name, a buffer from the bytes and a packet from the first
        // matching class, then sends it. It returns true only after the send method was invoked,
        // and any exception yields false.
        try {
            Class<?> resourceLocationClass = findResourceLocationClass();
            if (resourceLocationClass == null) return false;

            Object id = createResourceLocation(resourceLocationClass, channelName);
            if (id == null) return false;

            Object conn = getClientConnection();
            if (conn == null) return false;

            // A null buffer is not rejected here; it is passed to the packet constructor as is.
            Object buf = createPacketBuffer(data);

            String[] classesToTry = {
                    decodeString("", 523389041),
                    decodeString("", 1361397783)
            };

            for (String className : classesToTry) {
                try {
                    Class<?> c = Class.forName(className);
                    for (Constructor<?> constructor : c.getConstructors()) {
                        // The constructor must take two parameters, and the first must accept the
                        // id's runtime class. The second receives the buffer without any type
                        // check.
                        if (constructor.getParameterCount() == 2 && constructor.getParameterTypes()[0].isAssignableFrom(id.getClass())) {
                            constructor.setAccessible(true);
                            Object packet = constructor.newInstance(id, buf);

                            for (Method m : conn.getClass().getMethods()) {
                                // The first one-argument method with the send name on the
                                // connection is used. An exception here is swallowed, and the next
                                // packet class is tried.
                                if (m.getName().equals(decodeString("", 943043283)) && m.getParameterCount() == 1) {
                                    m.setAccessible(true);
                                    m.invoke(conn, packet);
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Sends raw bytes to the server, trying each available route in turn.
     */
    public static void sendPacket(byte[] data) {
        // A null or empty array is dropped without logging.
        if (data == null || data.length == 0) return;
        // An oversized array is only logged. The send still goes ahead through the stages below.
        if (data.length > 32767) {
            System.err.println("[PurpurAC-Client] CRITICAL WARNING: Packet size (" + data.length + " bytes) exceeds Minecraft custom payload limit of 32767 bytes!");
        }

        // Try the EventNetworkChannel first
        if (eventChannel != null) {
            try {
                Object packetBuf = createPacketBuffer(data);
                // Without a buffer, stages one and two are skipped, and the method goes to the
                // payload proxy stage.
                if (packetBuf != null) {
                    // Try send(buf, target) or send(target, buf)
                    try {
                        Class<?> targetHolderClass = Class.forName(decodeString("", 1586774819));
                        // The target holder comes from a public static field, and the target comes
                        // from a no-argument method on it.
                        Object targetHolder = targetHolderClass.getField(decodeString("", -2046639519)).get(null);
                        Object target = targetHolder.getClass().getMethod(decodeString("", 1811231751)).invoke(targetHolder);
                        if (target != null) {
                            for (Method m : eventChannel.getClass().getMethods()) {
                                if (m.getName().equals(decodeString("", -1958075289)) && m.getParameterCount() == 2) {
                                    Class<?>[] pTypes = m.getParameterTypes();
                                    // Both argument orders are accepted. The order used is the one
                                    // whose parameter types accept the buffer and the target where
                                    // they sit.
                                    if (pTypes[0].isAssignableFrom(packetBuf.getClass()) && pTypes[1].isAssignableFrom(target.getClass())) {
                                        m.invoke(eventChannel, packetBuf, target);
                                        System.out.println("[PurpurAC-Client] Sent " + data.length + " bytes via EventNetworkChannel.send(buf, target)");
                                        return;
                                    } else if (pTypes[1].isAssignableFrom(packetBuf.getClass()) && pTypes[0].isAssignableFrom(target.getClass())) {
                                        m.invoke(eventChannel, target, packetBuf);
                                        System.out.println("[PurpurAC-Client] Sent " + data.length + " bytes via EventNetworkChannel.send(target, buf)");
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        System.err.println("[PurpurAC-Client] EventNetworkChannel send(target) failed: " + t.getMessage());
                    }

                    // Try send(buf, connection) if target fails
                    try {
                        // The connection is tried in place of the target, with the same two
                        // orders.
                        Object clientConn = getClientConnection();
                        if (clientConn != null) {
                            for (Method m : eventChannel.getClass().getMethods()) {
                                if (m.getName().equals(decodeString("", -1958075289)) && m.getParameterCount() == 2) {
                                    Class<?>[] pTypes = m.getParameterTypes();
                                    if (pTypes[0].isAssignableFrom(packetBuf.getClass()) && pTypes[1].isAssignableFrom(clientConn.getClass())) {
                                        m.invoke(eventChannel, packetBuf, clientConn);
                                        System.out.println("[PurpurAC-Client] Sent " + data.length + " bytes via EventNetworkChannel.send(buf, connection)");
                                        return;
                                    } else if (pTypes[1].isAssignableFrom(packetBuf.getClass()) && pTypes[0].isAssignableFrom(clientConn.getClass())) {
                                        m.invoke(eventChannel, clientConn, packetBuf);
                                        System.out.println("[PurpurAC-Client] Sent " + data.length + " bytes via EventNetworkChannel.send(connection, buf)");
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        System.err.println("[PurpurAC-Client] EventNetworkChannel send(connection) failed: " + t.getMessage());
                    }

                    // Try sending via a ForgePayload packet
                    try {
                        Class<?> forgePayloadClass = Class.forName(decodeString("", 524407549));
                        // A static two-argument factory builds a packet from a decoded id and the
                        // buffer. That packet is then sent through the wrapping path in
                        // dispatchPacket.
                        Object payloadId = createResourceLocation(findResourceLocationClass(), decodeString("", -1400394875), decodeString("", -1949103757));
                        Method forgePayloadMethod = null;
                        for (Method m : forgePayloadClass.getMethods()) {
                            if (m.getName().equals(decodeString("", -717447517)) && m.getParameterCount() == 2 && Modifier.isStatic(m.getModifiers())) {
                                forgePayloadMethod = m;
                                break;
                            }
                        }
                        if (forgePayloadMethod != null && payloadId != null) {
                            Object forgePayload = forgePayloadMethod.invoke(null, payloadId, packetBuf);
                            if (forgePayload != null) {
                                if (sendViaConnection(forgePayload)) {
                                    System.out.println("[PurpurAC-Client] Sent " + data.length + " bytes via ForgePayload packet.");
                                    return;
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable t) {
                System.err.println("[PurpurAC-Client] EventNetworkChannel send failed: " + t.getMessage());
            }
        }

        // Try payload-based sending if eventChannel fails
        Object payloadType = getPayloadType();
        if (payloadType != null) {
            // Published before any send so that, if the codec proxy encodes on this thread, it can
            // fall back to these bytes. Every exit from this block removes the value so it cannot
            // leak into a later send.
            pendingPayload.set(data);
            try {
                Object payloadProxy = createPayloadProxy(payloadClass, payloadType, data);
                if (payloadProxy != null) {
                    // If the cached sendToServer call throws, the same proxy is retried through
                    // the connection.
                    if (sendToServerMethod != null) {
                        try {
                            sendToServerMethod.invoke(null, payloadProxy);
                            System.out.println("[PurpurAC-Client] Sent " + data.length + " bytes via sendToServer(payload)");
                            pendingPayload.remove();
                            return;
                        } catch (Throwable ignored) {}
                    }

                    if (sendViaConnection(payloadProxy)) {
                        System.out.println("[PurpurAC-Client] Sent " + data.length + " bytes via sendViaMinecraftConnection(payload)");
                        pendingPayload.remove();
                        return;
                    }
                }
                pendingPayload.remove();
            } catch (Throwable t) {
                pendingPayload.remove();
            }
        }

        // Fallback to raw channel if everything else fails
        if (sendThroughChannel(decodeString("", 1924559579), data)) {
            System.out.println("[PurpurAC-Client] Sent " + data.length + " bytes via sendRawCustomPayload");
        } else {
            System.err.println(decodeString("", -210786225));
        }
    }

    /**
     * Wraps the array through a static one-argument wrapping method, then tries to put that result
     * inside a richer buffer class. It returns the plain wrapped object when no richer class
     * builds, and null when the wrapping step itself fails.
     */
    private static Object createPacketBuffer(byte[] data) {
        if (data == null) return null;
        try {
            Method wrapMethod = Class.forName(decodeString("", 1095010565)).getMethod(decodeString("", 612983707), byte[].class);
            Object rawBuf = wrapMethod.invoke(null, (Object) data);

            String[] bufClasses = {
                decodeString("", -2044123995),
                decodeString("", 1277357847)
            };
            for (String cn : bufClasses) {
                try {
                    Class<?> cls = Class.forName(cn);
                    // The first public one-argument constructor is used whatever its parameter
                    // type. If it throws, the next class name is tried, not the class's other
                    // constructors.
                    for (java.lang.reflect.Constructor<?> c : cls.getConstructors()) {
                        if (c.getParameterCount() == 1) {
                            c.setAccessible(true);
                            return c.newInstance(rawBuf);
                        }
                    }
                } catch (Throwable ignored) {}
            }
            return rawBuf;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object getClientConnection() {
        try {
            // A static accessor gives the client object, and a getter on it gives the connection.
            // A null at either step means no connection.
            Object client = Class.forName(decodeString("", 1342226837)).getMethod(decodeString("", -1167000913)).invoke(null);
            if (client == null) return null;
            Object conn = client.getClass().getMethod(decodeString("", -729920099)).invoke(client);
            if (conn == null) return null;
            try {
                // The same getter name is tried again on the result. For example, if the client's
                // getter returns A and A's getter returns B, B is used; if A has no such getter or
                // B is null, A is used.
                Object inner = conn.getClass().getMethod(decodeString("", -729920099)).invoke(conn);
                if (inner != null) return inner;
            } catch (Throwable ignored) {}
            return conn;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns false without trying anything when no connection is available.
     */
    private static boolean sendViaConnection(Object packet) {
        Object conn = getClientConnection();
        if (conn == null) return false;
        return dispatchPacket(conn, packet);
    }

    /**
     * Every packet handed here is wrapped in a one-argument wrapper class before it is sent,
     * including registration packets from registerChannel. No path sends the object unwrapped.
     */
    private static boolean dispatchPacket(Object conn, Object packet) {
        try {
            // Wrap the payload in a packet class and send it over the connection
            String[] wrapperClasses = {
                    decodeString("", 1714524013),
                    decodeString("", 673615627)
            };

            for (String cn : wrapperClasses) {
                try {
                    Class<?> wrapperClass = Class.forName(cn);
                    for (Constructor<?> c : wrapperClass.getConstructors()) {
                        if (c.getParameterCount() == 1) {
                            // With no resolved payload interface, any one-argument constructor is
                            // accepted. Otherwise its parameter must accept the payload interface
                            // or the packet's own class.
                            if (payloadClass == null || c.getParameterTypes()[0].isAssignableFrom(payloadClass) || c.getParameterTypes()[0].isAssignableFrom(packet.getClass())) {
                                c.setAccessible(true);
                                Object wrapperPacket = c.newInstance(packet);

                                for (Method m : conn.getClass().getMethods()) {
                                    // The wrapped packet goes to the first one-argument method
                                    // with the send name, and true is returned right after that
                                    // invoke.
                                    if (m.getName().equals(decodeString("", 253851049)) && m.getParameterCount() == 1) {
                                        m.setAccessible(true);
                                        m.invoke(conn, wrapperPacket);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Nothing is cached, so every call repeats the Class.forName attempts in order and returns the
     * first class that loads.
     */
    private static Class<?> findResourceLocationClass() {
        String[] names = {
            decodeString("", -558292359),
            decodeString("", -945978789),
            decodeString("", -1813244609)
        };
        for (String name : names) {
            try { return Class.forName(name); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Tries named static factories first, a two-String form before a combined one-String form for
     * each name. After that come any static two-String method returning the class, then the two
     * constructors.
     */
    private static Object createResourceLocation(Class<?> resourceLocationClass, String namespace, String path) {
        if (resourceLocationClass == null) return null;
        String[] methodNames = {decodeString("", 93676463), decodeString("", -843937689), decodeString("", -1830207455), decodeString("", 655053739)};
        for (String mName : methodNames) {
            try {
                Method m = resourceLocationClass.getMethod(mName, String.class, String.class);
                m.setAccessible(true);
                // The result is returned even when it is null, so a named factory that returns
                // null stops the search.
                return m.invoke(null, namespace, path);
            } catch (Throwable ignored) {}
            try {
                Method m = resourceLocationClass.getMethod(mName, String.class);
                m.setAccessible(true);
                // The one-String forms join namespace and path with a colon.
                return m.invoke(null, namespace + ":" + path);
            } catch (Throwable ignored) {}
        }

        // Generic static factory fallback
        for (Method m : resourceLocationClass.getDeclaredMethods()) {
            // Only static declared methods that take two Strings and return the class or a subtype
            // qualify. A null result moves on to the next method.
            if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) && resourceLocationClass.isAssignableFrom(m.getReturnType()) && m.getParameterCount() == 2 &&
                m.getParameterTypes()[0] == String.class && m.getParameterTypes()[1] == String.class) {
                try {
                    m.setAccessible(true);
                    Object result = m.invoke(null, namespace, path);
                    if (result != null) return result;
                } catch (Throwable ignored) {}
            }
        }

        // Direct constructor fallback
        try {
            // Declared constructors are made accessible here, so non-public ones can be used too.
            Constructor<?> c = resourceLocationClass.getDeclaredConstructor(String.class, String.class);
            c.setAccessible(true);
            return c.newInstance(namespace, path);
        } catch (Throwable ignored) {}
        try {
            Constructor<?> c = resourceLocationClass.getDeclaredConstructor(String.class);
            c.setAccessible(true);
            return c.newInstance(namespace + ":" + path);
        } catch (Throwable ignored) {}

        return null;
    }

    private static Object createResourceLocation(Class<?> resourceLocationClass, String combined) {
        // The limit of 2 keeps any further separators in the path. For example, with separator s,
        // the text a s b s c gives the namespace a and the path b s c.
        String[] parts = combined.split(decodeString("", 654924763), 2);
        if (parts.length == 2) {
            return createResourceLocation(resourceLocationClass, parts[0], parts[1]);
        }
        // Otherwise use the default namespace
        return createResourceLocation(resourceLocationClass, decodeString("", -605272647), combined);
    }

    /**
     * Answers every call on a payload proxy, holding the proxy's payload type and the bytes it
     * carries. extractBytes recognises this handler and reads the bytes back directly.
     */
    public static class PayloadProxyHandler implements InvocationHandler {
        /**
         * Null only when no type was supplied and none could be resolved at construction time;
         * invoke retries the resolution on each call.
         */
        private final Object type;
        private final byte[] payload;

        public PayloadProxyHandler(Object type, byte[] payload) {
            // Falling back to getPayloadType may trigger the reflective type resolution right
            // here.
            this.type = type != null ? type : getPayloadType();
            this.payload = payload;
        }

        public byte[] getPayload() {
            return payload;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                String name = method.getName();
                // The label includes the byte count, with 0 when no payload is held.
                if (name.equals(decodeString("", 383040723))) return "PurpurForgePayloadProxy(" + (payload != null ? payload.length : 0) + " bytes)";
                if (name.equals(decodeString("", -497775959))) return System.identityHashCode(proxy);
                if (name.equals(decodeString("", 1897341909))) return args != null && args.length > 0 && args[0] == proxy;
            }
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);

            String name = method.getName();
            // If the type was missing at construction, it is resolved again on every call.
            Object activeType = type != null ? type : getPayloadType();

            // Methods with the type getter's name or prefix return the type, even when it is null.
            if (name.equals(decodeString("", -1609570771)) || name.startsWith(decodeString("", -1666991975))) return activeType;
            // For these two names the type is returned when the declared return type accepts it.
            // Otherwise a resource location built from decoded parts is returned instead.
            if (name.equals(decodeString("", 2135407675)) || name.equals(decodeString("", -1477660247))) {
                if (activeType != null && method.getReturnType().isAssignableFrom(activeType.getClass())) return activeType;
                try {
                    return createResourceLocation(findResourceLocationClass(), decodeString("", -2014960635), decodeString("", -1598912781));
                } catch (Throwable ignored) { return activeType; }
            }
            // This catch-all runs before the write check, so any method whose return type accepts
            // the type, or is Object, returns the type. Void write methods are not affected.
            if (activeType != null && (method.getReturnType().isAssignableFrom(activeType.getClass()) || method.getReturnType() == Object.class)) return activeType;
            // A one-argument call with the write name copies the held bytes into that argument.
            if (name.equals(decodeString("", 1576789621)) && args != null && args.length == 1) {
                writeBytes(args[0], payload);
                return null;
            }
            return null;
        }
    }

    /**
     * Proxies the given interface if it is one. Otherwise it uses the first named candidate that
     * loads and is an interface. It returns null when neither works, and every proxy shares one
     * PayloadProxyHandler.
     */
    private static Object createPayloadProxy(Class<?> payloadClass, Object type, byte[] data) {
        Object activeType = type != null ? type : getPayloadType();
        PayloadProxyHandler handler = new PayloadProxyHandler(activeType, data);

        if (payloadClass != null && payloadClass.isInterface()) {
            return Proxy.newProxyInstance(payloadClass.getClassLoader(), new Class<?>[] { payloadClass }, handler);
        }

        // Try other candidate payload interfaces
        String[] candidates = {
            decodeString("", 607881257),
            decodeString("", -2117220033)
        };
        for (String candidate : candidates) {
            try {
                Class<?> c = Class.forName(candidate);
                if (c.isInterface()) {
                    return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, handler);
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static byte[] extractBytes(Object payload) {
        if (payload == null) return null;

        // For this file's own payload proxies, the bytes are taken straight from the handler, with
        // no reflection on the proxy's methods.
        if (Proxy.isProxyClass(payload.getClass())) {
            try {
                InvocationHandler handler = Proxy.getInvocationHandler(payload);
                if (handler instanceof PayloadProxyHandler payloadProxyHandler) {
                    return payloadProxyHandler.getPayload();
                }
            } catch (Throwable ignored) {}
        }

        String[] possibleBytesGetters = {
            decodeString("", -1388107073),
            decodeString("", -221694579),
            decodeString("", 1730040069),
            decodeString("", 140733353)
        };
        // Each no-argument getter name is tried in order, and the first one that returns a byte
        // array wins. Any other return value is skipped.
        for (String methodName : possibleBytesGetters) {
            try {
                Method m = payload.getClass().getMethod(methodName);
                m.setAccessible(true);
                Object val = m.invoke(payload);
                if (val instanceof byte[] byteArr) return byteArr;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Sizes the array from the buffer's size method, then fills it with one read call. For
     * example, a size of 5 allocates 5 bytes and reads 5. A null buffer or any failure gives an
     * empty array, which callers treat the same as no data.
     */
    private static byte[] readBytes(Object buf) {
        if (buf == null) return new byte[0];
        try {
            Method sizeMethod = buf.getClass().getMethod(decodeString("", 862642967));
            sizeMethod.setAccessible(true);
            // The size result is unboxed through an int cast, so a size method returning any other
            // boxed type fails here and produces the empty array.
            byte[] bytes = new byte[(int) sizeMethod.invoke(buf)];
            Method readMethod = buf.getClass().getMethod(decodeString("", 1680892121), byte[].class);
            readMethod.setAccessible(true);
            readMethod.invoke(buf, bytes);
            return bytes;
        } catch (Throwable t) {
            return new byte[0];
        }
    }

    /**
     * Writes the whole array through one method that takes a byte[]. A null buffer or null data, a
     * missing method, or a failed write all do nothing.
     */
    static void writeBytes(Object buf, byte[] data) {
        if (buf == null || data == null) return;
        try {
            Method writeMethod = buf.getClass().getMethod(decodeString("", -236644923), byte[].class);
            writeMethod.setAccessible(true);
            writeMethod.invoke(buf, data);
        } catch (Throwable ignored) {}
    }

    /**
     * Base64-decodes the input, then XORs each byte with salt plus 31 times its index, keeping
     * only the low eight bits through the byte cast, and reads the result as UTF-8. For example,
     * with salt 1 the byte at index 2 is XORed with 63. Any decoding failure returns an empty
     * string.
     */
    private static String decodeString(String base, int salt) {
        try {
            byte[] xored = java.util.Base64.getDecoder().decode(base);
            for (int i = 0; i < xored.length; i++) {
                xored[i] = (byte) (xored[i] ^ (salt + i * 31));
            }
            return new String(xored, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "";
        }
    }
}
