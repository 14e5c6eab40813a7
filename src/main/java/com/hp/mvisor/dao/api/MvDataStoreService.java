package com.hp.mvisor.dao.api;

import com.hp.util.dao.ReadQuery;
import com.hp.util.dao.WriteQuery;

/**
 * Runs the queries of {@link MvQueryService} against the data store.
 */
public interface MvDataStoreService {

    <T> T execute(ReadQuery<T> query) throws Exception;

    <T> T execute(WriteQuery<T> query) throws Exception;
}
