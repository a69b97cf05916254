// Stand-in for the collaboration protocol's user model: a connected user's name and client id.
package com.jetbrains.codeWithMe.model

class RdUserModel(val name: String, val clientId: String)
