/*
 * Turns a server session and data source name into a DataSourceAccess.
 */
package com.calralia.office.datasource.access;

import com.calralia.tools.session.ServerSession;

public interface DataSourceAccessFactory {

    public DataSourceAccess createDataSourceAccess(ServerSession session, String dataSource) throws DataSourceException;

}
