/*
 * Holds the outcome of one ID document scan: a recognition status, the detected document type, the
 * recognized fields, and an optional cropped image and generic document. Each field pairs a field
 * type with an optional image crop, optional text, a confidence value and a validation flag. The
 * isMrzType check separates the machine-readable-zone field types from the printed ones.
 */
package io.gallero.idcardscanner

import android.graphics.Bitmap
import io.gallero.genericdocument.entity.GenericDocument

data class IdScanResult(
    val status: RecognitionStatus,
    val documentType: DocumentType,
    val fields: List<Field>,
    val croppedImage: Bitmap?,
    val document: GenericDocument?
) {
    enum class RecognitionStatus {
        Success,
        SuccessFound,
        ErrorNothingFound,
        ErrorBadCrop,
        ErrorTooBlurry,
    }

    /**
     * Each type carries an integer id: the document types use 0 to 4, and Junk uses -1.
     */
    enum class DocumentType(val id: Int) {
        DeIdBack(0),
        DeIdFront(1),
        DePassport(2),
        DeDriverLicenseFront(3),
        DeDriverLicenseBack(4),
        Junk(-1)
    }

    /**
     * Both visualSource and text may be null, and no range for textConfidence is enforced here.
     */
    data class Field(
        val type: Type,
        val visualSource: Bitmap?,
        val text: String?,
        val textConfidence: Float,
        val validated: Boolean
    ) {
        enum class Type {
            Invalid,
            ID,
            Surname,
            GivenNames,
            MaidenName,
            BirthDate,
            Nationality,
            Birthplace,
            ExpiryDate,
            PIN,
            EyeColor,
            Height,
            IssueDate,
            IssuingAuthority,
            Address,
            Pseudonym,
            MRZ,
            PassportType,
            CountryCode,
            Gender,
            Signature,
            Photo,
            MRZTravelDocType,
            MRZTravelDocTypeVariant,
            MRZIssuingAuthority,
            MRZDocumentNumber,
            MRZOptional1,
            MRZBirthDate,
            MRZGender,
            MRZExpiryDate,
            MRZNationality,
            MRZOptional2,
            MRZSurname,
            MRZGivenNames,
            MRZCheckDigit;
            /**
             * Builds a new list of the thirteen MRZ-prefixed types on every call and checks
             * whether this value is in it. The plain MRZ type is not in that list, so
             * MRZ.isMrzType() returns false.
             */
            fun isMrzType() = listOf(
                MRZTravelDocType,
                MRZTravelDocTypeVariant,
                MRZIssuingAuthority,
                MRZDocumentNumber,
                MRZOptional1,
                MRZBirthDate,
                MRZGender,
                MRZExpiryDate,
                MRZNationality,
                MRZOptional2,
                MRZSurname,
                MRZGivenNames,
                MRZCheckDigit
            ).contains(this)
        }
    }
}
