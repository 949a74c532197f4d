/*
 * Turns a consent token's enabled purposes and vendors into TCF v2 values and writes them to
 * SharedPreferences under IABTCF_ keys. saveConsentInformation converts IDs with getIABPurposeIds
 * and getIABVendorIds, passes them to createBuilder to get an encoded TC string from the iabtcf
 * encoder, and also stores them as 0/1 strings via toBinaryString. setCMPPresent and
 * setSubjectToGDPR write their keys only when the stored value differs. The methods that write do
 * nothing when the preferences are null.
 */
package io.didomi.sdk.TCF

import android.content.SharedPreferences
import com.iabtcf.encoder.TCStringEncoder
import io.didomi.sdk.ConsentToken
import io.didomi.sdk.Log
import io.didomi.sdk.Purpose
import io.didomi.sdk.Vendor
import io.didomi.sdk.common.DidomiConstants
import io.didomi.sdk.config.IABConfiguration
import java.util.Date

class TCFV2Repository : TCFRepository {

    /**
     * Used both inside the encoded TC string and in the IABTCF_CmpSdkID and IABTCF_CmpSdkVersion
     * keys, so both places report the same values.
     */
    val cmpID = 7
    val cmpVersion = 1
    val tcfVersion = DidomiConstants.TCF_VERSION_2
    override fun getVersion() = DidomiConstants.TCF_VERSION_2
    var consentScreen = 0
        private set
    /**
     * Fixed lengths of the special-feature and purpose bit strings written by
     * saveConsentInformation.
     */
    val sizeSpecialFeaturesOptins = 12
    val sizePurposes = 24
    val publisherCountry = "AA"

    init {
        Log.d("Enabling support for TCFv2")
    }

    override fun clearCMPKeys(sharedPreferences: SharedPreferences?) {
        // NOP : we do not remove the IABTCF_ keys for v2
    }

    /**
     * Special features and regular purposes share the Purpose type, so the flag picks one group; a
     * null iabId is dropped by mapNotNull, and duplicates are removed after conversion, e.g. IDs
     * "1", "01", "x" give [1] with an error logged for "x".
     */
    fun getIABPurposeIds(purposes: Iterable<Purpose>, isSpecialFeature: Boolean): List<Int> {
        // Keep only purposes whose special-feature flag matches
        return purposes.filter { it.isSpecialFeature == isSpecialFeature }
            // Convert to int while ignoring values like ab
            .mapNotNull {
                try {
                    it.iabId?.toInt()
                } catch (e: Exception) {
                    // toInt throws on non-numeric text; catching it here lets one bad ID be
                    // skipped instead of aborting the whole conversion.
                    Log.e("Invalid IAB purpose ID \"${it.iabId}\" cannot be converted to an integer", e)
                    null
                }
            }
            .distinct()
    }

    /**
     * Vendors in the iab namespace use their own id; any other vendor uses iabId when set and is
     * skipped otherwise, so a vendor with no IAB mapping is left out of the output.
     */
    fun getIABVendorIds(vendors: Iterable<Vendor>): List<Int> {
        // Convert to int while ignoring values like ab
        return vendors.mapNotNull {
            if (it.namespace == "iab") {
                try {
                    it.id?.toInt()
                } catch (e: Exception) {
                    Log.e("Invalid vendor ID \"${it.id}\" cannot be converted to an integer", e)
                    null
                }
            } else if (it.iabId == null) {
                null
            } else {
                try {
                    it.iabId?.toInt()
                } catch (e: Exception) {
                    Log.e("Invalid IAB vendor ID \"${it.iabId}\" cannot be converted to an integer", e)
                    null
                }
            }
        }.distinct()
    }

    /**
     * Position n of the result stands for ID n, counting from 1; IDs below 1 or above size are
     * ignored, e.g. ids [2, 5] with size 4 give "0100", and size 0 gives an empty string.
     */
    fun toBinaryString(ids: List<Int>, size: Int): String {
        return (1..size).joinToString("") {
            if (ids.contains(it)) "1" else "0"
        }
    }

    private fun createBuilder(
        created: Date,
        lastUpdated: Date,
        consentLanguage: String,
        vendorListVersion: Int,
        tcfPolicyVersion: Int,
        specialFeatureIds: List<Int>,
        purposeConsentIds: List<Int>,
        purposeLegIntIds: List<Int>,
        vendorConsentIds: List<Int>,
        vendorLegIntIds: List<Int>
    ): TCStringEncoder.Builder {

        // Fixed header fields: a service-specific string, standard stacks, no purpose-one
        // treatment and the class's constant publisher country.
        val builder = TCStringEncoder.newBuilder()
            .version(tcfVersion)
            .created(created.toInstant())
            .lastUpdated(lastUpdated.toInstant())
            .cmpId(cmpID)
            .cmpVersion(cmpVersion)
            .consentScreen(consentScreen)
            .consentLanguage(consentLanguage)
            .vendorListVersion(vendorListVersion)
            .tcfPolicyVersion(tcfPolicyVersion)
            .isServiceSpecific(true)
            .useNonStandardStacks(false)
            .purposeOneTreatment(false)
            .publisherCC(publisherCountry)

        // Each ID sets one bit in its section; the same lists also feed the binary strings in
        // saveConsentInformation, so both outputs agree.
        for (id in specialFeatureIds) {
            builder.addSpecialFeatureOptIns(id)
        }
        for (id in purposeConsentIds) {
            builder.addPurposesConsent(id)
        }
        for (id in purposeLegIntIds) {
            builder.addPurposesLITransparency(id)
        }
        for (id in vendorConsentIds) {
            builder.addVendorConsent(id)
        }
        for (id in vendorLegIntIds) {
            builder.addVendorLegitimateInterest(id)
        }

        return builder
    }

    override fun saveConsentInformation(
        sharedPreferences: SharedPreferences?,
        vendorListMaxVendorId: Int,
        vendorListVersion: Int,
        consentToken: ConsentToken?,
        vendorList: IABConfiguration,
        languageCode: String
    ) {

        // Nothing is written when the preferences or the token are null; purpose
        // legitimate-interest IDs are taken only from non-special purposes.
        if (sharedPreferences != null && consentToken != null) {
            val specialFeatureIds = getIABPurposeIds(consentToken.enabledPurposes.values, true)
            val purposeConsentIds = getIABPurposeIds(consentToken.enabledPurposes.values, false)
            val purposeLegIntIds = getIABPurposeIds(consentToken.enabledLegitimatePurposes.values, false)
            val vendorConsentIds = getIABVendorIds(consentToken.enabledVendors.values)
            val vendorLegIntIds = getIABVendorIds(consentToken.enabledLegIntVendors.values)

            val builder = createBuilder(
                consentToken.created,
                consentToken.updated,
                languageCode,
                vendorList.version,
                vendorList.tcfPolicyVersion,
                specialFeatureIds,
                purposeConsentIds,
                purposeLegIntIds,
                vendorConsentIds,
                vendorLegIntIds
            )

            // All keys go through one editor and are applied together; vendor strings are sized by
            // vendorList.maxVendorId, purpose strings by 24 bits and special features by 12.
            sharedPreferences
                .edit()
                .putString("IABTCF_TCString", builder.encode())
                .putInt("IABTCF_PolicyVersion", vendorList.tcfPolicyVersion)
                .putString("IABTCF_PublisherCC", publisherCountry)
                .putInt("IABTCF_PurposeOneTreatment", 0)
                .putInt("IABTCF_UseNonStandardStacks", 0)
                .putString("IABTCF_SpecialFeaturesOptIns", toBinaryString(specialFeatureIds, sizeSpecialFeaturesOptins))
                .putString("IABTCF_PurposeConsents", toBinaryString(purposeConsentIds, sizePurposes))
                .putString("IABTCF_PurposeLegitimateInterests", toBinaryString(purposeLegIntIds, sizePurposes))
                .putString("IABTCF_VendorConsents", toBinaryString(vendorConsentIds, vendorList.maxVendorId))
                .putString("IABTCF_VendorLegitimateInterests", toBinaryString(vendorLegIntIds, vendorList.maxVendorId))
                .apply()
        }
    }

    override fun setCMPPresent(sharedPreferences: SharedPreferences?) {

        // A missing key reads as -1, which never equals the stored constants, so the first call
        // always writes; later calls write only when either value has changed.
        if (sharedPreferences != null &&
            (sharedPreferences.getInt("IABTCF_CmpSdkID", -1) != cmpID ||
                    sharedPreferences.getInt("IABTCF_CmpSdkVersion", -1) != cmpVersion)) {

            sharedPreferences
                .edit()
                .putInt("IABTCF_CmpSdkID", cmpID)
                .putInt("IABTCF_CmpSdkVersion", cmpVersion)
                .apply()
        }
    }

    override fun setSubjectToGDPR(sharedPreferences: SharedPreferences?, subjectToGDPR: Boolean) {

        // The flag is stored as 1 or 0, so a missing key, read as -1, is always written, and an
        // unchanged value causes no edit.
        if (sharedPreferences != null &&
            sharedPreferences.getInt("IABTCF_gdprApplies", -1) != if (subjectToGDPR) 1 else 0) {
                sharedPreferences
                    .edit()
                    .putInt("IABTCF_gdprApplies", if (subjectToGDPR) 1 else 0)
                    .apply()
        }
    }
}
