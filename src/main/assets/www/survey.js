/*
 * Shared part of the survey pages www/index.html and www/OSM/OSMinit.html (after callbacks.js).
 *
 * SurveyActivity adds the bridges "MobiAudit", "MobiAuditSurvey", "Geo" and "JSNativeQuotas" and
 * calls back into the page through the globals defined here: RM.CallbackRegistry.execute(id, ...),
 * geo.gotCurrentPosition(...), swipes.onSwipeLeft / onSwipeRight, playComplete(),
 * onSurveyActivityPause(), onEmergencyDestroy(), surveyRecordPushAlertDismiss(ed) /
 * surveyRecordPushAlertDismissed() (debug builds), and the callback strings the page hands over.
 *
 * Each page sets survey.write (writes its answers through the bridge) before calling surveyStart().
 */

/* ---------- globals called by the native side ---------- */

// Answer of Geo.getCurrentLocation().
var geo = {
    gotCurrentPosition: function (lat, lon, alt, accuracy, bearing, speed, time) {
        show('Geo.getCurrentLocation', lat === null ? 'no location'
            : lat + ', ' + lon + ' (accuracy ' + accuracy + ' m, altitude ' + alt + ', time ' + time + ')');
    }
};

// The native side stores the callback strings given to setOnSwipeLeft/RightCallback here; the
// page detects the swipe itself and runs them.
var swipes = { onSwipeLeft: '', onSwipeRight: '' };

function playComplete() {
    show('playAudio', 'playback finished');
}

function onSurveyActivityPause() {
    saveSurvey(false, true);
}

function onEmergencyDestroy() {
    saveSurvey(true, true);
}

// Debug builds report closed native dialogs through these two; the page has nothing to do then.
function surveyRecordPushAlertDismiss(ed) {
}

function surveyRecordPushAlertDismissed() {
}

/* ---------- page helpers ---------- */

var survey = {
    write: function () {},
    changed: false
};

// Writes changed answers, marks the survey as started and changed (posted at the next sync) and
// stores the inbox. saveInbox stops the time accounting, so it is restarted unless the survey
// is closing (active time only while the page is in front).
function saveSurvey(closing, paused) {
    if (survey.changed) {
        survey.write();
        MobiAuditSurvey.setWork('1');
        MobiAuditSurvey.setSaved(true);
        survey.changed = false;
    }
    MobiAudit.saveInbox();
    if (!closing) {
        MobiAuditSurvey.totalTimeStart();
        if (!paused) {
            MobiAuditSurvey.activeTimeStart();
        }
    }
}

var lastResult = null;

// Shows a result in the output box; lastResult keeps the latest one for whoever drives the page.
function show(label, value) {
    if (typeof value !== 'string') {
        value = JSON.stringify(value);
    }
    lastResult = { label: label, value: value };
    var out = document.getElementById('out');
    out.textContent = label + ': ' + value + '\n' + out.textContent;
}

function byId(id) {
    return document.getElementById(id);
}

function text(id) {
    return byId(id).value;
}

// Reads a file the bridge hands out in chunks: chunk() gives the current chunk (opening the file
// first) and MobiAudit.getXMLHasMoreInStream() moves to the next one, closing the file at the end.
function readChunked(chunk) {
    var all = chunk();
    while (MobiAudit.getXMLHasMoreInStream()) {
        all += chunk();
    }
    return all || '';
}

function readSurveyData() {
    return readChunked(function () { return MobiAudit.getSurveyXML(); });
}

function readProto() {
    return readChunked(function () { return MobiAudit.getProtoXML(); });
}

// Plain text of a small XML snippet such as "<summary><item>a</item><item>b</item></summary>".
function xmlText(xml) {
    if (!xml) {
        return '';
    }
    var doc = new DOMParser().parseFromString(xml, 'text/xml');
    if (doc.getElementsByTagName('parsererror').length) {
        return xml;
    }
    var items = doc.getElementsByTagName('item');
    if (!items.length) {
        return doc.documentElement.textContent;
    }
    return Array.prototype.map.call(items, function (i) { return i.textContent; }).join(' | ');
}

/* ---------- questions ---------- */

// A question is { id, type, text, options: [{ value, label }] }.
var answers = {};
var onAnswerChanged = function (id) {};

var ATTACHMENT_SETTINGS = {
    photo: { allowTakingPhoto: true, allowPickingImage: true, allowRecordingAudio: false, allowPickingAudio: false,
        allowRecordingVideo: false, allowPickingVideo: false },
    video: { allowTakingPhoto: false, allowPickingImage: false, allowRecordingAudio: false, allowPickingAudio: false,
        allowRecordingVideo: true, allowPickingVideo: true },
    audio: { allowTakingPhoto: false, allowPickingImage: false, allowRecordingAudio: true, allowPickingAudio: true,
        allowRecordingVideo: false, allowPickingVideo: false },
    attachment: {}
};
ATTACHMENT_SETTINGS.image = ATTACHMENT_SETTINGS.photo;

function setAnswer(id, value) {
    answers[id] = value;
    survey.changed = true;
    byId('q_' + id).value = value;
    onAnswerChanged(id);
}

function addButton(parent, id, label, onclick) {
    var b = document.createElement('button');
    b.id = id;
    b.type = 'button';
    b.textContent = label;
    b.onclick = function () {
        try {
            onclick();
        } catch (e) {
            show(id, 'error ' + e.message);
        }
    };
    parent.appendChild(b);
}

function renderQuestions(questions) {
    var box = byId('questions');
    box.innerHTML = '';
    questions.forEach(function (q) {
        var div = document.createElement('div');
        div.className = 'q';
        var label = document.createElement('label');
        label.htmlFor = 'q_' + q.id;
        label.textContent = q.text || q.id;
        div.appendChild(label);

        var input;
        if (q.options.length) {
            input = document.createElement('select');
            input.appendChild(new Option('', ''));
            q.options.forEach(function (o) {
                input.appendChild(new Option(o.label, o.value));
            });
        } else {
            input = document.createElement('input');
            input.type = q.type === 'number' ? 'number' : 'text';
        }
        input.id = 'q_' + q.id;
        input.value = answers[q.id] || '';
        input.onchange = function () {
            setAnswer(q.id, input.value);
        };
        div.appendChild(input);

        if (q.type === 'date') {
            addButton(div, 'btnPick_' + q.id, 'Pick date', function () {
                MobiAudit.showDatePicker("onQuestionDate('" + q.id + "',%d,%d,%d)");
            });
        } else if (q.type === 'time') {
            addButton(div, 'btnPick_' + q.id, 'Pick time', function () {
                MobiAudit.showTimePicker("onQuestionTime('" + q.id + "',%d,%d)");
            });
        } else if (ATTACHMENT_SETTINGS[q.type]) {
            input.readOnly = true;
            addButton(div, 'btnAttach_' + q.id, 'Attach', function () {
                MobiAudit.captureAttachmentWithNameAndSettings("onQuestionCaptured('" + q.id + "','%s','%s')",
                    "onQuestionCaptureFailed('" + q.id + "','%s')", q.id, q.id + '_%ORIGINALFILENAME%',
                    JSON.stringify(ATTACHMENT_SETTINGS[q.type]));
            });
            var img = document.createElement('img');
            img.id = 'thumb_' + q.id;
            img.className = 'thumb';
            div.appendChild(img);
            if (answers[q.id]) {
                img.src = MobiAudit.getImageThumb(answers[q.id]);
            }
        } else if (q.type === 'barcode') {
            addButton(div, 'btnScan_' + q.id, 'Scan', function () {
                MobiAudit.scanBarcode("onQuestionScanned('" + q.id + "',unescape('%s'))");
            });
        } else if (!q.options.length) {
            addButton(div, 'btnBox_' + q.id, 'Edit in box', function () {
                MobiAudit.textBox(text('q_' + q.id), q.text || q.id, "onQuestionTextBox('" + q.id + "','%s')", '{}');
            });
        }
        box.appendChild(div);
    });
}

function pad(n) {
    return n < 10 ? '0' + n : '' + n;
}

// Date picker answer: month counts from 0; 888888 means "clear", 999999 "cancelled".
function onQuestionDate(id, year, month, day) {
    if (year === 888888) {
        setAnswer(id, '');
    } else if (year !== 999999) {
        setAnswer(id, year + '-' + pad(month + 1) + '-' + pad(day));
    }
}

function onQuestionTime(id, hour, minute) {
    if (hour === 888888) {
        setAnswer(id, '');
    } else if (hour !== 999999) {
        setAnswer(id, pad(hour) + ':' + pad(minute));
    }
}

function onQuestionCaptured(id, attachmentId, type) {
    setAnswer(id, attachmentId);
    byId('thumb_' + id).src = MobiAudit.getImageThumb(attachmentId) || '';
    show('capture ' + id, type + ' ' + attachmentId);
}

function onQuestionCaptureFailed(id, message) {
    show('capture ' + id, 'failed: ' + message);
}

function onQuestionScanned(id, value) {
    setAnswer(id, value);
}

function onQuestionTextBox(id, value) {
    setAnswer(id, value);
}

/* ---------- ending the survey ---------- */

function closeSurvey() {
    saveSurvey(true, false);
    MobiAudit.finish();
}

// Discard and screen out drop the answers: the page empties its own copy as well.
function clearAnswers() {
    answers = {};
    survey.write();
}

function discardSurvey() {
    if (confirm('Discard all answers of this survey?')) {
        clearAnswers();
        MobiAudit.discard();
        MobiAudit.finish();
    }
}

function screenOutSurvey() {
    if (confirm('Screen out this survey?')) {
        clearAnswers();
        MobiAudit.screenOut();
        MobiAudit.finish();
    }
}

function declineSurvey() {
    MobiAudit.decline();
    MobiAudit.finish();
}

/* ---------- native dialogs, pickers and keys ---------- */

function onToolDate(year, month, day) {
    show('showDatePicker', year === 888888 ? 'cleared' : year === 999999 ? 'cancelled'
        : year + '-' + pad(month + 1) + '-' + pad(day));
}

function onToolTime(hour, minute) {
    show('showTimePicker', hour === 888888 ? 'cleared' : hour === 999999 ? 'cancelled' : pad(hour) + ':' + pad(minute));
}

function onThreeOptions(choice) {
    show('confirmThreeOptions', choice);
}

function onBackButton() {
    show('back button', 'pressed');
    if (confirm('Save and close the survey?')) {
        closeSurvey();
    }
}

function onVolumeKey() {
    show('volume key', 'pressed');
}

function onSwipe(direction) {
    show('swipe', direction);
}

function onOrientationChange() {
    show('orientation', window.innerWidth > window.innerHeight ? 'landscape' : 'portrait');
}

function onToolTextBox(value) {
    show('textBox', value);
}

function onToolBarcode(value) {
    show('scanBarcode', value);
}

function onToolCaptured(id, type) {
    byId('attKey').value = id;
    show('capture', type + ' ' + id);
}

function onToolCaptureFailed(message) {
    show('capture', 'failed: ' + message);
}

function onVideoResult(result) {
    show('playVideo', result);
}

function onExif(json) {
    show('fetchAttachmentsExifData', json);
}

function showLoadingForAWhile() {
    MobiAudit.showLoadingDialog('Loading...');
    setTimeout(function () { MobiAudit.hideLoadingDialog(); }, 1500);
}

function listAttachments() {
    var all = JSON.parse(MobiAudit.getAttachmentKeysJSON() || '{}');
    var list = byId('attachments');
    list.innerHTML = '';
    Object.keys(all).forEach(function (key) {
        var a = all[key];
        if (a.deleted) {
            return;
        }
        var li = document.createElement('li');
        var img = document.createElement('img');
        img.className = 'thumb';
        img.src = MobiAudit.getImageThumb(key) || '';
        li.appendChild(img);
        li.appendChild(document.createTextNode(' ' + key + ' ' + (a.originalName || '') + ' '));
        addButton(li, 'btnUse_' + key, 'Select', function () { byId('attKey').value = key; });
        list.appendChild(li);
    });
    show('getAttachmentKeysJSON', Object.keys(all).length + ' attachment(s)');
}

/* ---------- location ---------- */

// getAccurateLocationFix answers 3 (fix), 2 (timed out) or 4 (no GPS), with the location text.
function requestLocationFix() {
    var id = RM.CallbackRegistry.register(function (result, location) {
        var what = { 2: 'timed out', 3: 'fix', 4: 'no GPS' }[result] || result;
        show('getAccurateLocationFix', what + (location ? ' ' + location : ''));
    });
    MobiAudit.getAccurateLocationFix(id, 20, 30);
}

/* ---------- offline data ---------- */

// Bridge calls that answer RM.CallbackRegistry.execute(id, ok, result).
function callWithResult(label, call) {
    var id = RM.CallbackRegistry.register(function (ok, result) {
        show(label, (ok ? 'ok ' : 'error ') + result);
    });
    call(id);
}

// "column = value" filter in the form the native SQL translator reads.
function filterFrom(column, value) {
    if (!column) {
        return '';
    }
    return JSON.stringify({ type: 'BinaryExpression', operator: '==',
        left: { type: 'Identifier', name: column }, right: { type: 'Literal', value: value } });
}

function dsFilter() {
    return filterFrom(text('dsWhereColumn'), text('dsWhereValue'));
}

function quotaCall() {
    var args = JSON.parse(text('quotaArgs') || '[]');
    callWithResult('JSNativeQuotas.' + text('quotaMethod'), function (id) {
        JSNativeQuotas[text('quotaMethod')].apply(JSNativeQuotas, [id].concat(args));
    });
}

/* ---------- tools panel ---------- */

var TOOLS = [
    ['btnDatePicker', 'Date picker', function () { MobiAudit.showDatePicker('onToolDate(%d,%d,%d)'); }],
    ['btnTimePicker', 'Time picker', function () { MobiAudit.showTimePicker('onToolTime(%d,%d)'); }],
    ['btnThreeOptions', 'Three options', function () {
        MobiAudit.confirmThreeOptions(JSON.stringify({ title: 'Choose', message: 'Pick one of three.',
            positive: 'Yes', neutral: 'Later', negative: 'No', callback: 'onThreeOptions' }));
    }],
    ['btnLoading', 'Loading dialog', showLoadingForAWhile],
    ['btnHideKeyboard', 'Hide keyboard', function () { MobiAudit.hideSoftKeyboard(); }],
    ['btnVolumeKeys', 'Use volume keys', function () { MobiAudit.setOnVolumeKeyCallback('javascript:onVolumeKey()'); }],
    ['btnClearVolumeKeys', 'Release volume keys', function () { MobiAudit.clearOnVolumeKeyCallback(); }],
    ['btnSwipes', 'Use swipes', function () {
        MobiAudit.setOnSwipeLeftCallback("onSwipe('left')");
        MobiAudit.setOnSwipeRightCallback("onSwipe('right')");
    }],
    ['btnTextBox', 'Text box', function () { MobiAudit.textBox('', 'Note', "onToolTextBox('%s')", '{}'); }],
    ['btnTextBoxAt', 'Text box at', function () {
        MobiAudit.textBoxAt(0, 0, 300, 100, '', 'Note', 0, "onToolTextBox('%s')", 'Done', 'Type here');
    }],
    ['btnCapture', 'Capture attachment', function () {
        MobiAudit.captureAttachmentWithNameAndSettings("onToolCaptured('%s','%s')", "onToolCaptureFailed('%s')",
            'tools', '%ORIGINALFILENAME%', '{}');
    }],
    ['btnCaptureImage', 'Capture image', function () {
        MobiAudit.captureImage("onToolCaptured('%s','%s')", "onToolCaptureFailed('%s')", 'tools');
    }],
    ['btnListAttachments', 'List attachments', listAttachments],
    ['btnDeleteAttachment', 'Delete attachment', function () {
        MobiAudit.deleteImage(text('attKey'));
        listAttachments();
    }],
    ['btnExif', 'Attachment GPS', function () { MobiAudit.fetchAttachmentsExifData(text('attKey'), 'onExif("%s")'); }],
    ['btnPlayAudio', 'Play audio', function () { MobiAudit.playAudio(text('attKey')); }],
    ['btnStopAudio', 'Stop audio', function () { MobiAudit.stopAudio(); }],
    ['btnStartRecording', 'Start recording', function () {
        show('startAudioRecording', MobiAudit.startAudioRecording(text('recordName')));
    }],
    ['btnStopRecording', 'Stop recording', function () { MobiAudit.stopAudioRecording(); }],
    ['btnPlayVideo', 'Play video', function () {
        MobiAudit.playVideo(JSON.stringify({ filePath: text('videoPath'), callback: 'onVideoResult' }));
    }],
    ['btnVideoRecorder', 'Video recorder', function () { MobiAudit.startVideoRecorder(); }],
    ['btnScanBarcode', 'Scan barcode', function () { MobiAudit.scanBarcode("onToolBarcode(unescape('%s'))"); }],
    ['btnLocationFix', 'Accurate location', requestLocationFix],
    ['btnGetLocation', 'Location', function () { show('getLocation', MobiAudit.getLocation() || 'no location'); }],
    ['btnDistance', 'Distance to store', function () {
        show('getDistanceFromCurrentLocation', MobiAudit.getDistanceFromCurrentLocation());
    }],
    ['btnGeoCurrent', 'Geo position', function () { Geo.getCurrentLocation(); }],
    ['btnGetResource', 'Resource', function () { show('getResource', MobiAudit.getResource(text('resName'))); }],
    ['btnGetResources', 'All resources', function () { show('getResources', MobiAudit.getResources()); }],
    ['btnViewResource', 'View resource', function () { show('viewResource', MobiAudit.viewResource(text('resName'))); }],
    ['btnReadCsv', 'Read CSV', function () { show('readCSVResource', MobiAudit.readCSVResource(text('resName'), '')); }],
    ['btnDsColumns', 'Dataset columns', function () {
        callWithResult('rawDatasetGetColumns', function (id) { MobiAudit.rawDatasetGetColumns(id, text('resName')); });
    }],
    ['btnDsSelect', 'Dataset select', function () {
        callWithResult('rawDatasetSelect', function (id) { MobiAudit.rawDatasetSelect(id, text('resName'), '*', dsFilter()); });
    }],
    ['btnDsInsert', 'Dataset insert', function () {
        callWithResult('rawDatasetInsert', function (id) {
            MobiAudit.rawDatasetInsert(id, text('resName'), '[' + text('dsValues') + ']');
        });
    }],
    ['btnDsUpdate', 'Dataset update', function () {
        callWithResult('rawDatasetUpdate', function (id) {
            MobiAudit.rawDatasetUpdate(id, text('resName'), text('dsValues'), dsFilter());
        });
    }],
    ['btnDsDelete', 'Dataset delete', function () {
        callWithResult('rawDatasetDelete', function (id) { MobiAudit.rawDatasetDelete(id, text('resName'), dsFilter()); });
    }],
    ['btnDbExec', 'Run SQL', function () { show('dbExec', MobiAudit.dbExec(text('sqlText'))); }],
    ['btnQuotaCall', 'Quota call', quotaCall],
    ['btnSubmitOnCompleted', 'Submit when completed', function () { MobiAudit.setShouldSubmitOnCompleted(true); }],
    ['btnOpenSurvey', 'Save and open next survey', function () {
        saveSurvey(true, false);
        MobiAudit.openSurvey(MobiAudit.getProfileId(), text('nextSurveyId'), false);
    }]
];

var TOOL_INPUTS = [
    ['attKey', 'Attachment key', ''], ['recordName', 'Recording name', 'recording'], ['videoPath', 'Video file path', ''],
    ['resName', 'Resource name or GUID', ''], ['dsWhereColumn', 'Where column', ''], ['dsWhereValue', 'Where value', ''],
    ['dsValues', 'Row values (JSON object)', '{}'], ['sqlText', 'SQL', 'select 1'], ['quotaMethod', 'Quota method', 'getVersion'],
    ['quotaArgs', 'Quota arguments after the callback (JSON array)', '[]'], ['nextSurveyId', 'Next survey id', '']
];

function buildTools() {
    var box = byId('tools');
    TOOL_INPUTS.forEach(function (t) {
        var label = document.createElement('label');
        label.textContent = t[1] + ' ';
        var input = document.createElement('input');
        input.id = t[0];
        input.value = t[2];
        label.appendChild(input);
        box.appendChild(label);
    });
    var buttons = document.createElement('div');
    TOOLS.forEach(function (t) {
        addButton(buttons, t[0], t[1], t[2]);
    });
    box.appendChild(buttons);
    var list = document.createElement('ul');
    list.id = 'attachments';
    box.appendChild(list);
}

/* ---------- start ---------- */

function detectSwipes() {
    var startX = 0, startY = 0;
    document.addEventListener('touchstart', function (e) {
        startX = e.touches[0].clientX;
        startY = e.touches[0].clientY;
    });
    document.addEventListener('touchend', function (e) {
        var dx = e.changedTouches[0].clientX - startX;
        var dy = e.changedTouches[0].clientY - startY;
        if (Math.abs(dx) > 80 && Math.abs(dy) < 60) {
            var script = dx < 0 ? swipes.onSwipeLeft : swipes.onSwipeRight;
            if (script) {
                eval(script);
            }
        }
    });
}

// Common start: header, buttons, native callbacks. load() reads and shows the questions.
function surveyStart(load) {
    byId('title').textContent = MobiAuditSurvey.getUnescapedName() || MobiAudit.getSurveyId();
    byId('location').textContent = [MobiAuditSurvey.getLocationName(), MobiAuditSurvey.getUnescapedCity()]
        .filter(function (s) { return s; }).join(', ');
    byId('summary').textContent = xmlText(MobiAudit.getSurveySummary());
    byId('practice').hidden = MobiAudit.isInPracticeMode() !== 'true';
    byId('btnSave').onclick = function () { saveSurvey(false, false); show('save', 'answers saved'); };
    byId('btnFinish').onclick = closeSurvey;
    byId('btnDiscard').onclick = discardSurvey;
    byId('btnScreenOut').onclick = screenOutSurvey;
    byId('btnDecline').onclick = declineSurvey;
    byId('btnDecline').hidden = MobiAuditSurvey.getIsNotDecline();
    buildTools();
    detectSwipes();
    MobiAudit.setBackButtonPressedCallback('onBackButton()');
    MobiAudit.setOrientationChangeCallback('onOrientationChange()');
    try {
        load();
    } catch (e) {
        show('error', e.message);
    }
    MobiAudit.hideLoadingDialog();
}
