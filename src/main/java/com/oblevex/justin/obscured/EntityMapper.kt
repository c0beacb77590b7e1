package com.oblevex.justin.obscured

import org.modelmapper.ModelMapper
import org.modelmapper.convention.MatchingStrategies

/**
 * Copies values between the stored entities and the models by property name (strict matching:
 * Installation.name to InstallationEntity.name, Key to KeyEntity, and so on). Properties without a
 * counterpart of the same name, such as the key header list, are left alone.
 */
class EntityMapper {
    private val modelMapper = ModelMapper().apply {
        configuration.matchingStrategy = MatchingStrategies.STRICT
    }

    /** A new instance of [destinationType] with the values of [source]. */
    fun <T> map(source: Any, destinationType: Class<T>): T = modelMapper.map(source, destinationType)

    /** Writes the values of [source] into [destination]. */
    fun mapInto(source: Any?, destination: Any) = modelMapper.map(source, destination)
}
