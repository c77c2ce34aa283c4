package m.bisi.library.sidemenu

/**
 * resMenu is both the icon shown and the key setupSideMenu routes the click by.
 */
data class SideMenuModel(
    var resMenu: Int,
    var caption: String
)
