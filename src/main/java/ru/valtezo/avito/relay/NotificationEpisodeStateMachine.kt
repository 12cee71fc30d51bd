package ru.valtezo.avito.relay

import java.util.UUID

class NotificationEpisodeStateMachine(
    initialOpenKeys: Set<String> = emptySet(),
    private val idFactory: () -> String = { UUID.randomUUID().toString().replace("-", "") },
) {
    private val openKeys = initialOpenKeys.toMutableSet()

    // Only the first post of a key gets an id; later posts return null until onRemoved.
    fun onQualifiedPost(notificationKey: String): String? {
        if (!openKeys.add(notificationKey)) return null
        return idFactory()
    }

    fun onRemoved(notificationKey: String) {
        openKeys.remove(notificationKey)
    }

    // Returns a copy, so callers cannot change the open set.
    fun snapshotOpenKeys(): Set<String> = openKeys.toSet()
}
