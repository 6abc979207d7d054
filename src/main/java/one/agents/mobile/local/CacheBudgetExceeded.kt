/*
 * Exception for an exceeded cache budget, carrying the kind's storageKey in its message.
 */
package one.agents.mobile.local

class CacheBudgetExceeded(val budgetKind: CacheBudgetKind) : Exception(
    "cache_budget_exceeded:${budgetKind.storageKey}"
)
