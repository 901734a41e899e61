package family.tv

// Source of channels supplied by a provider.
interface ProviderAdapter { suspend fun channels(): List<Channel> }
