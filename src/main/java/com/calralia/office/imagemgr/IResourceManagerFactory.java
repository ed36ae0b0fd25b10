package com.calralia.office.imagemgr;

/**
 * Both creators may throw UnsupportedOperationException when no random generator for unique ids is
 * available. The UUID variant takes an identifier from the remote side, which need not be unique
 * here.
 */
public interface IResourceManagerFactory {

    /**
     * Create a new Instance of an ImageMgr.
     * @return
     *  A new instance of an Image Manager
     *
     * @throws UnsupportedOperationException
     *  If random generator for unique image ids is not supported
     */
    IResourceManager createInstance();

    /**
     * Create a new Instance of an ImageMgr that uses the given UUID as
     * identifier. This identifier should be increased because it is provided
     * by the remote side, and could be the same as this identifier is not
     * global but locally generated.
     *
     * @param uuid
     *  The resource manager UUID to use
     *
     * @return
     *  A new instance of an Image Manager
     *
     * @throws UnsupportedOperationException
     *  If random generator for unique image ids is not supported
     *
     * @throws NullPointerException
     *  If the given resource manager id was <code>null</code>
     */
    IResourceManager createInstance(String uuid);
}
