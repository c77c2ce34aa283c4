/*
 * Callbacks through which NotificationPresenter delivers a fetched page and whether more pages
 * remain.
 */
package m.bisi.activity.notification

interface NotificationView{
    fun onNotificationList(datas: List<NotificationModel>, isLoadMore: Boolean)

    fun onNotificationPaging(datas: List<NotificationModel>, isLoadMore: Boolean)
}
