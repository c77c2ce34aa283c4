// Stand-in for com.aksamedia.pickimage (not served by any registry here): the activity that opens
// the picker implements this and receives the result.
package com.aksamedia.pickimage.listeners

import com.aksamedia.pickimage.bean.PickResult

interface IPickResult {
    fun onPickResult(r: PickResult)
}
