// Stand-in for the middleware host's UserService: the users of the contexts; bundles only require it to be there.
package com.calralia.user;

public interface UserService {
}
