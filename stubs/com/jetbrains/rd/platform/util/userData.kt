// Stand-in for the IDE's rd integration: a property kept in a user data holder under a key of its own.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T> userData(): PropertyDelegateProvider<Any?, ReadWriteProperty<UserDataHolder, T?>> =
  PropertyDelegateProvider { _, property ->
    val key = Key.create<T>(property.name)
    object : ReadWriteProperty<UserDataHolder, T?> {
      override fun getValue(thisRef: UserDataHolder, property: KProperty<*>): T? = thisRef.getUserData(key)
      override fun setValue(thisRef: UserDataHolder, property: KProperty<*>, value: T?) = thisRef.putUserData(key, value)
    }
  }
