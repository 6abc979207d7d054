/*
 * Loads a schedule's detail and, on failure, records the error code and request id as a history
 * failure in state, but only while the same schedule stays viewed under the same navigation
 * version.
 */
package one.agents.mobile

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import one.agents.mobile.contract.ScheduleSummary
import one.agents.mobile.net.MobileApiException

private class OpenScheduleErrorHandler(
    private val model: MobileViewModel,
    private val schedule: ScheduleSummary,
    private val version: Int,
) {
    suspend fun run() {
        try {
            model.loadScheduleDetail(schedule.id, version)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it never shows up as a schedule error.
            throw error
        } catch (error: Exception) {
            // The connection is cleared on authentication failure even when the error itself is no
            // longer shown.
            if (model.authenticationFailure(error)) model.clearConnection()
            if (version == model.navigationVersion) {
                if (model.state.value.viewedSchedule?.id == schedule.id) {
                    model.mutable.update {
                        it.copy(scheduleError = model.errorCode(error))
                            .withFailure("history", model.errorCode(error), (error as? MobileApiException)?.requestId)
                    }
                }
            }
        }
    }
}
