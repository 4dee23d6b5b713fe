package com.example.petrolheadtalk

import com.example.petrolheadtalk.data.models.Group

sealed class AppScreen {
    object Auth : AppScreen()
    object GroupList : AppScreen()
    object Settings : AppScreen()
    data class Driving(val group: Group) : AppScreen()
}
