# Writes the logon events (Security log, event id 4624) of the last MINUTES minutes to
# PROFILEDIR\mvisor\loginip.csv: a #TYPE line, the column header, then one quoted row per event
# with the user name in field 0 and the client address in field 2.
# Usage: LoginEventParser.ps1 -MINUTES PROFILEDIR   (e.g. LoginEventParser.ps1 -60 C:\Users\Administrator)
param([int]$Minutes = -60, [string]$ProfileDir = $env:USERPROFILE)

$csv = Join-Path $ProfileDir 'mvisor\loginip.csv'
$start = (Get-Date).AddMinutes(-[Math]::Abs($Minutes))
$rows = @(Get-WinEvent -FilterHashtable @{ LogName = 'Security'; Id = 4624; StartTime = $start } -ErrorAction SilentlyContinue |
    ForEach-Object {
        [pscustomobject]@{
            UserName  = $_.Properties[5].Value
            Domain    = $_.Properties[6].Value
            IpAddress = $_.Properties[18].Value
        }
    } |
    Where-Object { $_.IpAddress -and $_.IpAddress -ne '-' -and $_.UserName -notlike '*$' })

if ($rows.Count -gt 0) {
    $rows | Export-Csv -Path $csv -Encoding UTF8
} else {
    # no events in the window: headers only, so the previous events are not read again
    '#TYPE System.Management.Automation.PSCustomObject', '"UserName","Domain","IpAddress"' |
        Set-Content -Path $csv -Encoding UTF8
}
