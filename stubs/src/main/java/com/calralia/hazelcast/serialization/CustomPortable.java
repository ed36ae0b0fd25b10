// Stand-in for the middleware host's CustomPortable: a Hazelcast Portable of the host's portable factory.
package com.calralia.hazelcast.serialization;

import com.hazelcast.nio.serialization.Portable;

public interface CustomPortable extends Portable {
}
