package com.calralia.office.imagemgr;

import java.util.Map;

/**
 * This is the groupware side interface for communication with the client-side
 * IImageManager.
 *
 *
 */
public interface IResourceManager {

    /**
     * Unlike the other members, this one carries no documented contract, and its effect is left to
     * implementations. Across this interface, an unknown id makes getResource return null but
     * makes getResourceBuffer throw NullPointerException. The addResource variants reject null
     * data, empty data and ids that are already managed.
     */
    public void lockResources(boolean lock);

    /**
     * Retrieve the UUID for this resource manager.
     *
     *
     * @return
     *  The UUID (Identifier) for this resource manager as string
     */
    String getUUID();

    /**
     * adds the base64 encoded image and returns the identifier, it will be
     * identified by the base64 value. It allows us to send the image anytime up
     * front to the controller and in the server side operations we just have to
     * cope with the image identifier.
     *
     *
     * @param base64
     *  The resource data as an base64 string
     *
     * @return
     *  A resource identificator as a String
     */
    String addBase64(String base64);

    /**
     * Inserts byte data object into the resource manager.
     *
     *
     * @param buffer
     *  The resource data as an byte array
     *
     * @return
     *  A resource identificator as a String
     *
     * @throws NullPointerException
     *  If the resource is null
     *
     * @throws IllegalArgumentException
     *  If the resource is an empty resouce
     */
    String addResource(byte[] buffer);

    /**
     * Inserts resource meta information into the resource manager.
     *
     * @param id
     *  The resource ID to use for the resource
     *
     * @param buffer
     *  The resource data as an byte array
     *
     * @return
     *  A resource identificator as a String
     *
     * @throws NullPointerException
     *  If the buffer is null
     *
     * @throws IllegalArgumentException
     *  If the buffer is empty or the given resource id was already found in
     *  the resource manager
     */
    String addResource(String id, byte[] buffer);

    /**
     * Inserts resource meta information into the resource manager.
     *
     *
     * @param info
     *  The resource meta information to insert into the resource manager
     *
     * @return
     *  A resource identificator as a String
     *
     * @throws NullPointerException
     *  If the info is null
     *
     * @throws IllegalArgumentException
     *  If the info data is empty or the given resource id was already found in
     *  the resource manager
     */
    String addResource(Resource info);

    /**
     * Returns true if the resource manager supports the requested resource.
     *
     * @param resourceId
     *  The id of the requested resource
     *
     * @return
     *  true, if the resource is managed, false otherwise
     *
     */
    boolean containsResource(String resourceId);

    /**
     * Returns the managed resource object for given resource id.
     *
     * @param resourceID
     *  The resource ID to use for the resource
     *
     * @return
     *  The resource object or <code>null</code> if the resource id is
     *  unknown
     */
    Resource getResource(String resourceID);

    /**
     * This function returns the data block of the resource associated with the
     * given resource id.
     *
     *
     * @param resourceId
     *  The resource id to return the resource data for
     *
     * @return
     *  Reference to the resource data block as the byte array.
     *
     * @throws NullPointerException
     *  If the referenced resource was not identificatation by the resource manager
     */
    byte[] getResourceBuffer(String resourceId);

    /**
     * This function returns the managed version resource for the given
     * resource id.
     *
     *
     * @param id
     *  The resource id of the managed resource
     *
     * @return
     *  The reference to the managed resource object
     *
     * @throws NullPointerException
     *  If the resource id was <code>null</code>
     */
    Resource createManagedResource(String id);

    /**
     * Return the byte array table containing the original buffer and its resource ids
     * (for example used for inserting the resources into the cache.
     *
     * @return
     *  An map containing mapping, to upload the uploaded resources into e.g. the cache.
     */
    Map<String, byte[]> getByteArrayTable() throws ResourceException;

    /**
     * Removes the given resource from the resource manager.
     *
     * @param resourceID
     *  The resource ID to use for the resource
     */
    void removeResource(String resourceID);

    /**
     * 'Finalizes' the resource manager, ie, free all references to managed
     * resources
     */
    void dispose();

    /**
     * Indicates whether the resource manager is already disposed.
     */
    boolean isDisposed();

}
