package com.ellanex.app

// Nested data classes that describe a user's enhanced profile and a user's post item.
class HomeApi {

    /**
     * Every field has a default, so a profile can be built with no arguments: role "user", plan
     * "free", zero followers, both flags false and every other text empty.
     */
    data class UserEnhancedProfile(
        val id:            Int     = 0,
        val name:          String  = "",
        val nameAr:        String  = "",
        val handle:        String  = "",
        val role:          String  = "user",
        val bio:           String  = "",
        val profilePic:    String  = "",
        val coverPhoto:    String  = "",
        val gender:        String  = "",
        val age:           String  = "",
        val email:         String  = "",
        val whatsapp:      String  = "",
        val address:       String  = "",
        val plan:          String  = "free",
        val followersCount: Int   = 0,
        val isFollowing:   Boolean = false,
        val isOwner:       Boolean = false
    )

    /**
     * Only userName and userAvatar have defaults (empty), so every other field must be supplied;
     * equality compares all ten fields.
     */
    data class UserPostItem(
        val id:            Int,
        val content:       String,
        val category:      String,
        val image:         String,
        val audioUrl:      String,
        val likesCount:    Int,
        val commentsCount: Int,
        val createdAt:     String,
        val userName:      String = "",
        val userAvatar:    String = ""
    )

}
