// Stand-in for the middleware host's Hazelcast bundle: the embedded member on 127.0.0.1 with the office maps and the
// portable factory of all custom portables of the class path.
package com.calralia.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

import com.calralia.config.ConfigurationService;
import com.calralia.hazelcast.serialization.AbstractCustomPortableFactory;
import com.calralia.hazelcast.serialization.CustomPortableFactory;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

public final class HostHazelcast {

    /**
     * The maps the bundles look up by name prefix: the document directories and the cleanup lock, and the rt2 maps.
     */
    static final String[] MAP_PREFIXES = {
        "officeDocumentDirectory-", "officeDocSaveStateDirectory-", "officeDocumentResources-", "officeCleanupLock-",
        "rt2DocOnNodeMap-", "rt2NodeHealthMap-",
    };

    private HostHazelcast() {
    }

    /**
     * Starts a member from the settings host.hazelcast.*: group name, port on 127.0.0.1, and the members to join by
     * TCP/IP (multicast is off).
     */
    public static HazelcastInstance start(ConfigurationService settings) throws Exception {
        return Hazelcast.newHazelcastInstance(config(settings));
    }

    static Config config(ConfigurationService settings) throws Exception {
        final Config config = new Config();
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.logging.type", "slf4j");
        config.setProperty("hazelcast.socket.bind.any", "false");
        config.setProperty("hazelcast.local.localAddress", "127.0.0.1");
        config.setProperty("hazelcast.wait.seconds.before.join", "1");
        // the host shuts the member down gracefully after the bundles
        config.setProperty("hazelcast.shutdownhook.enabled", "false");
        config.getGroupConfig().setName(settings.getProperty("host.hazelcast.group", "office"));

        final NetworkConfig network = config.getNetworkConfig();
        network.setPort(settings.getIntProperty("host.hazelcast.port", 5701)).setPortAutoIncrement(false);
        network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        final JoinConfig join = network.getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getAwsConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true).setMembers(Arrays.asList(settings.getProperty("host.hazelcast.members", "127.0.0.1").split("\\s*,\\s*")));

        for (String prefix : MAP_PREFIXES) {
            config.addMapConfig(new MapConfig(prefix + "1"));
        }

        // the serialization config is fixed once the member runs: all factories go in first
        final Map<Integer, CustomPortableFactory> factories = new HashMap<>();
        for (CustomPortableFactory factory : findPortableFactories()) {
            factories.put(factory.getClassId(), factory);
            config.getSerializationConfig().addClassDefinition(factory.getClassDefinition());
        }
        config.getSerializationConfig().addPortableFactory(AbstractCustomPortableFactory.FACTORY_ID, classId -> {
            final CustomPortableFactory factory = factories.get(classId);
            return (null != factory) ? factory.create() : null;
        });
        return config;
    }

    /**
     * Every CustomPortableFactory class of the program's packages, one instance each.
     */
    static List<CustomPortableFactory> findPortableFactories() throws Exception {
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(CustomPortableFactory.class));
        final List<CustomPortableFactory> factories = new ArrayList<>();
        for (BeanDefinition definition : scanner.findCandidateComponents("com.calralia.office")) {
            factories.add((CustomPortableFactory) Class.forName(definition.getBeanClassName()).getDeclaredConstructor().newInstance());
        }
        return factories;
    }
}
