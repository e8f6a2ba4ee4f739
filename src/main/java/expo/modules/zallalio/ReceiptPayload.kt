package expo.modules.zallalio

import records.RecordField
import records.SerializableRecord

class ReceiptPayload : SerializableRecord {
    @RecordField
    var amount: String = ""

    @RecordField
    var reference: String = ""

    @RecordField
    var dateTime: String? = null

    @RecordField
    var qrData: String? = null

    @RecordField
    var title: String = "StreetPOS"

    @RecordField
    var payer: String? = null

    @RecordField
    var merchant: String? = null

    @RecordField
    var gross: String? = null

    @RecordField
    var fee: String? = null

    @RecordField
    var settlement: String? = null

    @RecordField
    var footer: String? = null
}
