// Page side of the app's back and close keys for the stand-in job-board screens: the pages keep no
// history of their own, so the back key is handed back to the app, which closes the section.
window.MAJ_DeviceWrapper = {
	_mobileAppBackBtnHandler: function () { return false; },
	_mobileAppCloseBtnHandler: function () { MobiAuditJobs.backNotHandled(); }
};
