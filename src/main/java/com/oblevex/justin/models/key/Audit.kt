package com.oblevex.justin.models.key

/**
 * One opening's audit record, kept until it is sent to the service for its installation. Like
 * its entity, an audit without a given version is "v1".
 */
data class Audit(
    var data: String? = null,
    var installationId: String? = null,
    var version: String? = "v1"
)
