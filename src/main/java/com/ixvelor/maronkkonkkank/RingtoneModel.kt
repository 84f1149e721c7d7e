package com.ixvelor.maronkkonkkank

/**
 * One entry of assets/file.json: id names a raw resource, name is what the list shows.
 */
class RingtoneModel {
    var id: String? = null
    var name: String? = null
}
