/*
 * Plain event holding three data-usage totals plus two copies of the monthly one; it is not
 * Parcelable.
 */
package com.sybelia.network.eventbus.message;

/**
 * Mobile data used today, this week and this month, in bytes (local bus only).
 */
public final class EventTodayWeekMonthFolw {
    public long todayFlow = 0;
    public long weekFlow = 0;
    public long monthFlow = 0;
    /**
     * The Wi-Fi page reads the month usage under these two names: usedSize for the used data,
     * totalMonthFlow for the month total it compares with the last stored total.
     */
    public long usedSize = 0;
    public long totalMonthFlow = 0;

    /**
     * A null value counts as 0.
     */
    public EventTodayWeekMonthFolw(Long todayFlow, Long weekFlow, Long monthFlow) {
        // The parameters are boxed, so each one is checked before unboxing, because unboxing a
        // null Long would throw.
        this.todayFlow = todayFlow == null ? 0 : todayFlow;
        this.weekFlow = weekFlow == null ? 0 : weekFlow;
        this.monthFlow = monthFlow == null ? 0 : monthFlow;
        // Both copies take the normalised month value, so a null month gives 0 in all three month
        // fields.
        this.usedSize = this.monthFlow;
        this.totalMonthFlow = this.monthFlow;
    }
}
