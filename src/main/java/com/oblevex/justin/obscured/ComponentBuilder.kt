package com.oblevex.justin.obscured

import com.oblevex.justin.models.Environment

/**
 * Builds the application's [EnvironmentProvider] from an [AppModule]: the environment is made once,
 * at build, and every screen, service and worker reads that same one.
 */
class ComponentBuilder private constructor() {

    private var appModule: AppModule? = null

    fun appModule(appModule: AppModule): ComponentBuilder {
        this.appModule = appModule
        return this
    }

    fun build(): EnvironmentProvider {
        val module = checkNotNull(appModule) { "AppModule must be set" }
        val built = module.provideEnvironment()
        return object : EnvironmentProvider {
            override val environment: Environment = built
        }
    }

    companion object {
        @JvmStatic
        fun builder(): ComponentBuilder = ComponentBuilder()
    }
}
