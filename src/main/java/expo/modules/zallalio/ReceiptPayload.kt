/*
 * Holds receipt data handed in from JavaScript as an Expo record, with each @Field property filled
 * from the matching key of the incoming object.
 */
package expo.modules.zallalio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ReceiptPayload : Record {
    @Field
    var amount: String = ""

    @Field
    var reference: String = ""

    @Field
    var dateTime: String? = null

    @Field
    var qrData: String? = null

    /**
     * Non-null fields keep these defaults when the caller leaves the key out.
     */
    @Field
    var title: String = "StreetPOS"

    @Field
    var payer: String? = null

    @Field
    var merchant: String? = null

    @Field
    var gross: String? = null

    @Field
    var fee: String? = null

    @Field
    var settlement: String? = null

    @Field
    var footer: String? = null
}
