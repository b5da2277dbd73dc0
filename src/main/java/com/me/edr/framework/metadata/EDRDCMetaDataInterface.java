/*
 * Implemented on premises by EDRDCMetaDataImpl, where every method reads and rewrites at least one
 * meta JSON file of file paths and their modified times.
 */
package com.me.edr.framework.metadata;

/**
 * Regenerates the meta data files that agents download.
 */
public interface EDRDCMetaDataInterface {

    void updateAndGenerateCustomerMeta(String fileKey, Long customerId) throws Exception;

    void addOrUpdateMasterRepository(Long customerId) throws Exception;

    void generateMasterMeta(Long customerId) throws Exception;

    void removeAndGenerateCustomerMeta(String fileKey, Long customerId) throws Exception;
}
