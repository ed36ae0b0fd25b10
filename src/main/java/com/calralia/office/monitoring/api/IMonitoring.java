/*
 * Merges six getter interfaces, so an implementor must supply every one of their methods.
 */
package com.calralia.office.monitoring.api;

public interface IMonitoring
extends IMonitoringCommon,
        IMonitoringText,
        IMonitoringSpreadsheet,
        IMonitoringPresentation,
        IMonitoringPresenter,
        IMonitoringOT
{
}
